package pl.alnedex.mobile2.bank;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.SplashActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.utils.ApiClient;
import pl.alnedex.mobile2.utils.RsaEncryptor;

/**
 * Each inner task sends one XML procedure over the session channel and hands the resulting string
 * to its ScreenHost.
 */
public class BankOperations extends BaseDialogFragment {

	/**
	 * Sends kantorSGB for the current profile. The result is parseExchangeRates output, "" or an
	 * exception message.
	 */
	private class ExchangeRateTask extends RequestTask {

        private ExchangeRateTask(ScreenHost result) {
			super(result);
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().createSessionKeys();
			// createSessionKeys must return "password#iv". Without a '#', split[1] throws here,
			// outside the try, so the exception escapes doInBackground instead of becoming the
			// result text. Every task repeats this step.
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			// Only caller-supplied values go through xmlText. sessionId and operatorProfileId are
			// concatenated unescaped in every request.
			String request = "<req><proc>kantorSGB</proc><params><s>"
					+ App.component.sessionManager().session().sessionId() + "</s><idProfOp>"
					+ App.component.profileManager().currentProfile().operatorProfileId() + "</idProfOp></params></req>";
			// encryptRequest also runs before the try, so its failures are not turned into a
			// message either.
			String req = getStorage().encryptRequest(symetricPassword, iv, request,
					App.component.sessionManager().session().connection().requestKey());
			try {
				// The envelope is the same in every task: arg1 holds the app version, arg2 the
				// client id, arg3 the RSA-encrypted payload, arg4 the symmetric-encrypted XML
				// request.
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.sessionManager().session().connection().clientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.sessionManager().session().connection()
								.rsaPayload(), App.component
								.sessionManager().session().connection().rsaPublicKey()));
				requestData.put("arg4", req);

				// This task, SendSmsCodeTask, LoginSsoTask and both Blik tasks use the shared
				// client from App.component. The others construct a new ApiClient per call.
				ApiClient net = App.component.apiClient();
				String externalResult = net.send(requestData
						.toString(), App.component.sessionManager().session().connection()
						.serviceUrl(), "3");
				try {
					// Decryption reuses the password and IV created for this request, so the pair
					// must stay local to one call. Here both are Base64-decoded and passed IV
					// first, while encryptRequest takes them as strings with the password first.
					String bb = getStorage().decryptResponse(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult);
					// If the decrypted text is "error" in any case, the raw undecrypted reply is
					// parsed instead. An empty reply, "300" or "400" leaves result as "". Anything
					// else is parsed. A null bb throws NullPointerException here and lands in the
					// catch below.
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseExchangeRates(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseExchangeRates(bb);
				} catch (Exception e) {
					// getMessage() can be null, so the host may receive null as well as "" or
					// parsed text.
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The cast needs the params array to be a String[] at run time. A raw execute("x")
			// builds an Object[] and throws ClassCastException here. None of the runRequest
			// overrides read input.
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends pobierzKarty with an empty kartaId element. The result is parseCards output, "" or an
	 * exception message.
	 */
	private class GetCardsTask extends RequestTask {

		private String cardNumber = "";

		private GetCardsTask(String cardNumber, ScreenHost result) {
			super(result);
			this.cardNumber = cardNumber;
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().createSessionKeys();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			String request = "<req><proc>pobierzKarty</proc><params><s>"
					+ App.component.sessionManager().session().sessionId() + "</s><idProfOp>"
					+ App.component.profileManager().currentProfile().operatorProfileId()
					+ "</idProfOp><kartaId/><zaklKartNrRach>" + xmlText(cardNumber)
					+ "</zaklKartNrRach></params></req>";
			String req = getStorage().encryptRequest(symetricPassword, iv, request,
					App.component.sessionManager().session().connection().requestKey());
			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.sessionManager().session().connection().clientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.sessionManager().session().connection()
								.rsaPayload(), App.component
								.sessionManager().session().connection().rsaPublicKey()));
				requestData.put("arg4", req);

				ApiClient net = new ApiClient(App.component.context());
				String externalResult = net.send(requestData
						.toString(), App.component.sessionManager().session().connection()
						.serviceUrl(), "3");
				try {
					String bb = getStorage().decryptResponse(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseCards(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseCards(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends pobierzSrodki with the given number in nrRach. The result is parseFunds output, "" or
	 * an exception message.
	 */
	private class GetFundsTask extends RequestTask {

		private String cardNumber = "";

		private GetFundsTask(String cardNumber, ScreenHost result) {
			super(result);
			this.cardNumber = cardNumber;
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().createSessionKeys();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			String request = "<req><proc>pobierzSrodki</proc><params><s>"
					+ App.component.sessionManager().session().sessionId() + "</s><idProfOp>"
					+ App.component.profileManager().currentProfile().operatorProfileId() + "</idProfOp><nrRach>" + xmlText(cardNumber)
					+ "</nrRach></params></req>";
			String req = getStorage().encryptRequest(symetricPassword, iv, request,
					App.component.sessionManager().session().connection().requestKey());
			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.sessionManager().session().connection().clientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.sessionManager().session().connection()
								.rsaPayload(), App.component
								.sessionManager().session().connection().rsaPublicKey()));
				requestData.put("arg4", req);

				ApiClient net = new ApiClient(App.component.context());
				String externalResult = net.send(requestData
						.toString(), App.component.sessionManager().session().connection()
						.serviceUrl(), "3");
				try {
					String bb = getStorage().decryptResponse(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseFunds(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseFunds(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends zmienKonfPush with the debit value in winien and the credit value in ma. The result is
	 * parseResult output.
	 */
	private class SetPushConfigTask extends RequestTask {

		private String debit = "";
		private String credit = "";

		private SetPushConfigTask(String debit, String credit, ScreenHost result) {
			super(result);
			this.debit = debit;
			this.credit = credit;
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().createSessionKeys();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			String request = "<req><proc>zmienKonfPush</proc><params><s>"
					+ App.component.sessionManager().session().sessionId() + "</s><idProfOp>"
					+ App.component.profileManager().currentProfile().operatorProfileId() + "</idProfOp><winien>" + xmlText(debit)
					+ "</winien><ma>" + xmlText(credit) + "</ma></params></req>";
			String req = getStorage().encryptRequest(symetricPassword, iv, request,
					App.component.sessionManager().session().connection().requestKey());
			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.sessionManager().session().connection().clientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.sessionManager().session().connection()
								.rsaPayload(), App.component
								.sessionManager().session().connection().rsaPublicKey()));
				requestData.put("arg4", req);

				ApiClient net = new ApiClient(App.component.context());
				String externalResult = net.send(requestData
						.toString(), App.component.sessionManager().session().connection()
						.serviceUrl(), "3");
				try {
					// SetPushConfigTask, DisconnectDeviceTask and GetPushConfigTask decrypt
					// through decryptResponseWithHandler, passing this fragment and the host
					// callback. The other tasks use decryptResponse.
					String bb = getStorage().decryptResponseWithHandler(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult, BankOperations.this, callback);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseResult(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseResult(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends zmienRachunek with accountNumber and settings. The result is parseResult output, "" or
	 * an exception message.
	 */
	private class ChangeAccountTask extends RequestTask {

		private String accountNumber = "";
		private String settings = "";

		private ChangeAccountTask(String accountNumber, String settings,
				ScreenHost result) {
			super(result);
			this.accountNumber = accountNumber;
			this.settings = settings;
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().createSessionKeys();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			String request = "<req><proc>zmienRachunek</proc><params><s>"
					+ App.component.sessionManager().session().sessionId() + "</s><idProfOp>"
					+ App.component.profileManager().currentProfile().operatorProfileId() + "</idProfOp><nrRach>"
					+ xmlText(accountNumber) + "</nrRach><ustawienia>" + xmlText(settings)
					+ "</ustawienia></params></req>";
			String req = getStorage().encryptRequest(symetricPassword, iv, request,
					App.component.sessionManager().session().connection().requestKey());
			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.sessionManager().session().connection().clientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.sessionManager().session().connection()
								.rsaPayload(), App.component
								.sessionManager().session().connection().rsaPublicKey()));
				requestData.put("arg4", req);

				ApiClient net = new ApiClient(App.component.context());
				String externalResult = net.send(requestData
						.toString(), App.component.sessionManager().session().connection()
						.serviceUrl(), "3");
				try {
					String bb = getStorage().decryptResponse(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseResult(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseResult(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends odlaczUrzadzenie with the password and blockFlag. The encryption path depends on the
	 * protocol version.
	 */
	private class DisconnectDeviceTask extends RequestTask {

		private String password = "";
		private String serviceHost;
		private String blockFlag;

		private DisconnectDeviceTask(String password, String serviceHost, String blockFlag, ScreenHost result) {
			super(result);
			this.blockFlag = blockFlag;
			this.password = password;
			this.serviceHost = serviceHost;
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().createSessionKeys();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			// Unlike the other procedures, this request carries no idProfOp.
			String request = "<req><proc>odlaczUrzadzenie</proc><params><s>"
					+ App.component.sessionManager().session().sessionId() + "</s><pass>" + xmlText(password)
					+ "</pass><blokada>" + xmlText(blockFlag) + "</blokada></params></req>";
			String req;
			// From protocol version 12 the standard session encryption is used. Older versions go
			// through encryptLegacyRequest, the only place serviceHost is read.
			if (App.component.profileManager().protocolVersion() >= 12){
				request = "<req><proc>odlaczUrzadzenie</proc><params><s>"
						+ App.component.sessionManager().session().sessionId() + "</s><pass>" + xmlText(password)
						+ "</pass><blokada>" + xmlText(blockFlag) + "</blokada></params></req>";
				req = getStorage().encryptRequest(symetricPassword, iv, request,
						App.component.sessionManager().session().connection().requestKey());
			} else {
				req = getStorage().encryptLegacyRequest(serviceHost, symetricPassword, iv, request,
						App.component.sessionManager().session().connection().requestKey());
			}

			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.sessionManager().session().connection().clientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.sessionManager().session().connection()
								.rsaPayload(), App.component
								.sessionManager().session().connection().rsaPublicKey()));
				requestData.put("arg4", req);

				ApiClient net = new ApiClient(App.component.context());
				String externalResult = net.send(requestData
						.toString(), App.component.sessionManager().session().connection()
						.serviceUrl(), "3");
				try {
					String bb = getStorage().decryptResponseWithHandler(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult, BankOperations.this, callback);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseResult(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseResult(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends wyslijKodSms with type and mac. The result is parseResult output, "" or an exception
	 * message.
	 */
	private class SendSmsCodeTask extends RequestTask {

		String mac = "";
		String type = "";

		private SendSmsCodeTask(String mac, String type, ScreenHost result) {
			super(result);
			this.mac = mac;
			this.type = type;
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().createSessionKeys();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			String request = "<req><proc>wyslijKodSms</proc><params><s>"
					+ App.component.sessionManager().session().sessionId() + "</s><idProfOp>"
					+ App.component.profileManager().currentProfile().operatorProfileId() + "</idProfOp><typ>" + xmlText(type)
					+ "</typ><mac>" + xmlText(mac)
					+ "</mac></params></req>";
			String req = getStorage().encryptRequest(symetricPassword, iv, request,
					App.component.sessionManager().session().connection().requestKey());
			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.sessionManager().session().connection().clientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.sessionManager().session().connection()
								.rsaPayload(), App.component
								.sessionManager().session().connection().rsaPublicKey()));
				requestData.put("arg4", req);

				ApiClient net = App.component.apiClient();
				String externalResult = net.send(requestData
						.toString(), App.component.sessionManager().session().connection()
						.serviceUrl(), "3");
				try {
					String bb = getStorage().decryptResponse(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseResult(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseResult(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends blikPobierzZablokowane for the current profile. The result is parseBlockedNumbers
	 * output.
	 */
	private class BlikGetBlockedTask extends RequestTask {

		private BlikGetBlockedTask(ScreenHost result) {
			super(result);
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().createSessionKeys();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			String request = "<req><proc>blikPobierzZablokowane</proc><params><s>"
					+ App.component.sessionManager().session().sessionId() + "</s><idProfOp>"
					+ App.component.profileManager().currentProfile().operatorProfileId() +"</idProfOp></params></req>";
			String req = getStorage().encryptRequest(symetricPassword, iv, request,
					App.component.sessionManager().session().connection().requestKey());
			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.sessionManager().session().connection().clientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.sessionManager().session().connection()
								.rsaPayload(), App.component
								.sessionManager().session().connection().rsaPublicKey()));
				requestData.put("arg4", req);

				ApiClient net = App.component.apiClient();
				String externalResult = net.send(requestData
						.toString(), App.component.sessionManager().session().connection()
						.serviceUrl(), "3");
				try {
					String bb = getStorage().decryptResponse(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseBlockedNumbers(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseBlockedNumbers(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends blikBlokujNumer with blockFlag in blokuj and number in numer. The result is
	 * parseResult output.
	 */
	private class BlikBlockNumberTask extends RequestTask {

		String number = "";
		String blockFlag = "";

		private BlikBlockNumberTask(String number, String blockFlag, ScreenHost result) {
			super(result);
			this.number = number;
			this.blockFlag = blockFlag;
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().createSessionKeys();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			String request = "<req><proc>blikBlokujNumer</proc><params><s>"
					+ App.component.sessionManager().session().sessionId() + "</s><idProfOp>"
					+ App.component.profileManager().currentProfile().operatorProfileId() + "</idProfOp><blokuj>"
					+ xmlText(blockFlag) + "</blokuj><numer>"
					+ xmlText(number) + "</numer></params></req>";
			String req = getStorage().encryptRequest(symetricPassword, iv, request,
					App.component.sessionManager().session().connection().requestKey());
			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.sessionManager().session().connection().clientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.sessionManager().session().connection()
								.rsaPayload(), App.component
								.sessionManager().session().connection().rsaPublicKey()));
				requestData.put("arg4", req);

				ApiClient net = App.component.apiClient();
				String externalResult = net.send(requestData
						.toString(), App.component.sessionManager().session().connection()
						.serviceUrl(), "3");
				try {
					String bb = getStorage().decryptResponse(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseResult(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseResult(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends pobierzKonfPush for the current profile. The result is parsePushConfig output, "" or
	 * an exception message.
	 */
	private class GetPushConfigTask extends RequestTask {


		private GetPushConfigTask(ScreenHost result) {
			super(result);
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().createSessionKeys();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			String request = "<req><proc>pobierzKonfPush</proc><params><s>"
					+ App.component.sessionManager().session().sessionId() + "</s><idProfOp>" + App.component.profileManager().currentProfile().operatorProfileId()
					+ "</idProfOp></params></req>";
			String req = getStorage().encryptRequest(symetricPassword, iv, request,
					App.component.sessionManager().session().connection().requestKey());
			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.sessionManager().session().connection().clientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.sessionManager().session().connection()
								.rsaPayload(), App.component
								.sessionManager().session().connection().rsaPublicKey()));
				requestData.put("arg4", req);

				ApiClient net = new ApiClient(App.component.context());
				String externalResult = net.send(requestData
						.toString(), App.component.sessionManager().session().connection()
						.serviceUrl(), "3");
				try {
					String bb = getStorage().decryptResponseWithHandler(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult, BankOperations.this, callback);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parsePushConfig(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parsePushConfig(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends loginSSO with the given mode. The result is parseLoginSso output, "" or an exception
	 * message.
	 */
	private class LoginSsoTask extends RequestTask {
		String mode = "";

		private LoginSsoTask(String mode, ScreenHost result) {
			super(result);
			this.mode = mode;
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();

			String key = getStorage().createSessionKeys();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			String request = "<req><proc>loginSSO</proc><params><s>"
					+ App.component.sessionManager().session().sessionId() + "</s><idProfOp>"
					+ App.component.profileManager().currentProfile().operatorProfileId() + "</idProfOp><mode>" + xmlText(mode)
					+ "</mode></params></req>";
			String req = getStorage().encryptRequest(symetricPassword, iv, request,
					App.component.sessionManager().session().connection().requestKey());
			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.sessionManager().session().connection().clientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.sessionManager().session().connection()
								.rsaPayload(), App.component
								.sessionManager().session().connection().rsaPublicKey()));
				requestData.put("arg4", req);
				ApiClient net = App.component.apiClient();
				String externalResult = net.send(requestData
						.toString(), App.component.sessionManager().session().connection()
						.serviceUrl(), "3");
				try {
					String bb = getStorage().decryptResponse(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseLoginSso(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseLoginSso(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}
			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}

	}

	/**
	 * String.valueOf turns null into the text "null", so a null argument is sent as that word,
	 * never as an empty element. htmlEncode escapes <, >, & and quotes, so caller values cannot
	 * close or add tags.
	 */
	private static String xmlText(String value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * RequestTask is the base of every procedure task. It is a non-static inner class, so each
	 * task holds the enclosing fragment until it finishes. onPreExecute and onPostExecute run on
	 * the main thread, and runRequest runs on a worker thread.
	 */
	class RequestTask extends AsyncTask {
		final ScreenHost callback;

		private RequestTask(ScreenHost result) {
			this.callback = result;
		}

		/**
		 * Subclasses override this. The base returns null, which handleResult would hand to
		 * setData unchanged.
		 */
		protected String runRequest(String... input) {
			return null;
		}

		/**
		 * handleResult receives whatever runRequest produced: parsed text, "", an exception
		 * message or null.
		 */
		protected void handleResult(String result) {
			// This is AsyncTask's empty default, so calling it has no effect.
			super.onPostExecute(result);
			// Failures in clearViews are ignored so that setData and finishNetworkOperation still
			// run.
			try {
				clearViews(callback.getContainer());
			} catch (Exception e) {
			}
			callback.setData(result);
			finishNetworkOperation();
		}
		@Override
		protected Object doInBackground(Object[] arg0) {
			return runRequest((String[]) arg0);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((String) result);
		};

		@Override
		protected void onPreExecute() {
			// login and splash screens are excluded
			if ((!(callback.getHostActivity() instanceof LogActivity))
					&& (!(callback.getHostActivity() instanceof SplashActivity)))
				sendNetworkOperation();
			// refreshView runs only while the host is active. Its failures are ignored so
			// refresh() and the super call still happen.
			try {
				if (callback.isActive())
					refreshView(callback.getContainer());
			} catch (Exception e) {
			}
			callback.refresh();
			super.onPreExecute();
		}
	}

}
