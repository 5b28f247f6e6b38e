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

public class BankOperations extends BaseDialogFragment {
	/**
	 * Request without an authorization key: signed with encryptRequest, and the reply is read with
	 * decryptResponse and then parsePinResponse.
	 */
	private class PinCardTask extends RequestTask {
		private PinCardTask(ScreenHost callback) {
			super(callback);
		}

		@Override
		protected String runRequest(String... param) {
			String obj;
			String messageBase64;
			String responseBase64;
			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = App.component.crypto().generateSessionKeys();
			// generateSessionKeys must return two Base64 parts joined by "#". The first part is
			// used as the message key and the second as the response key. Both splits sit outside
			// the try, so a value without "#" throws ArrayIndexOutOfBoundsException out of
			// runRequest instead of becoming the result.
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];
			// The session id and profile id are read at run time on the background thread, not
			// when the task is created.
			String messageXML = "<req><proc>pinKarty</proc><params><s>" + App.component.sessionManager().getSession().getSessionId() + "</s><idProfOp>" + App.component.userManager().getCurrentUser().getProfileId() + "</idProfOp></params></req>";

			String sign = getCrypto().encryptRequest(messageBase64,
					responseBase64, messageXML, App.component.sessionManager().getSession().getServerConfig().getServerKey());
			try {
				// The same envelope is used in every task. arg1 is the device id, arg2 the app
				// key, arg3 the config secret RSA-encrypted with the server public key, and arg4
				// the signed request.
				messageObj.put("arg1", getDeviceId());
				messageObj.put("arg2", App.component.sessionManager().getSession().getServerConfig().getAppKey());
				messageObj.put("arg3", RsaEncryptor.encrypt(App.component.sessionManager().getSession().getServerConfig().getSecret(), App.component.sessionManager().getSession().getServerConfig()
								.getPublicKey()));
				messageObj.put("arg4", sign);

				obj = new ApiClient(App.component.context()).post(
						messageObj.toString(), App.component.sessionManager().getSession().getServerConfig().getServiceUrl(), "3");

				try {
					// The keys go in as response key first, then message key. This is the reverse
					// of the order they are passed to encryptRequest. Both are decoded with
					// Base64.DEFAULT.
					String decryptedKey = getCrypto().decryptResponse(Base64.decode(
									responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj);
					// The decrypt result decides what gets parsed. "error" means the raw reply obj
					// is parsed. Empty, "300" or "400" give an empty result. Anything else is
					// taken as the decrypted body and parsed. A null here throws inside this try,
					// and the result becomes that exception's message.
					if (decryptedKey.equalsIgnoreCase("error")) {
						result = getParser().parsePinResponse(obj);
					} else if (TextUtils.isEmpty(decryptedKey)
							|| decryptedKey.equalsIgnoreCase("300")
							|| decryptedKey.equalsIgnoreCase("400")) {
						result = "";
					} else {
						result = getParser().parsePinResponse(decryptedKey);
					}
				} catch (Exception e) {
					// Failures are turned into the result text, so the host gets the exception
					// message through setData instead of an exception. Throwable.getMessage can
					// return null, so the result can be null too.
					result = e.getMessage();
				}
			} catch (Exception e) {
				// Failures while building the envelope or posting also end up as the message text,
				// which may be null.
				result = e.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// This cast needs an actual String[] at runtime. runRequest ignores the contents.
			return runRequest((String[]) params);
		}
	}

	/**
	 * Sends nfcKarty with the card id, password and blockFlag. It is always signed with cryptoKey
	 * through encryptAuthorizedRequest, and the reply is read with decryptAuthorizedResponse. That
	 * call also receives this fragment and the callback.
	 */
	private class NfcCardTask extends RequestTask {
	    private String password = "";
	    private String cardId;
	    private String blockFlag = "";
	    private String cryptoKey;

	    private NfcCardTask(String password, String cryptoKey, String cardId, String blockFlag,
				ScreenHost callback) {
			super(callback);
	        this.cardId = cardId;
	        this.password = password;
	        this.cryptoKey = cryptoKey;
	        this.blockFlag = blockFlag;
	    }

	    @Override
		protected String runRequest(String... param) {
	        String obj;
	        String messageBase64;
	        String responseBase64;
	        String result = "";
	        JSONObject messageObj = new JSONObject();
	        final String encryptionData = getCrypto().generateSessionKeys();
	        messageBase64 = encryptionData.split("#")[0];
	        responseBase64 = encryptionData.split("#")[1];
	        // The profile id comes from getCurrentUser here, while PinCardTask reads it through
	        // App.component.userManager().
	        String iduz = getCurrentUser().getProfileId();
	        String messageXML = "<req><proc>nfcKarty</proc><params><s>" + App.component.sessionManager().getSession().getSessionId() + "</s><idProfOp>" + iduz +
	                "</idProfOp><idKarty>" + cardId + "</idKarty><pass>" + password + "</pass><blokuj>" + blockFlag +
	                "</blokuj></params></req>";

	        String sign = "";
	        sign = getCrypto().encryptAuthorizedRequest(cryptoKey, messageBase64,
	                responseBase64, messageXML, App.component.sessionManager().getSession().getServerConfig().getServerKey());
	        try {
	            messageObj.put("arg1", getDeviceId());
	            messageObj.put("arg2", App.component.sessionManager().getSession().getServerConfig().getAppKey());
	            messageObj.put("arg3", RsaEncryptor.encrypt(App.component.sessionManager().getSession().getServerConfig().getSecret(), App.component.sessionManager().getSession().getServerConfig()
	                    .getPublicKey()));
	            messageObj.put("arg4", sign);

	            obj = new ApiClient(App.component.context()).post(
	                    messageObj.toString(), App.component.sessionManager().getSession().getServerConfig().getServiceUrl(), "3");

	            try {
					String decryptedKey = getCrypto().decryptAuthorizedResponse(
							Base64.decode(responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj,
							BankOperations.this, callback);
					if (decryptedKey.equalsIgnoreCase("error")) {
	                    result = getParser().parseCardResponse(obj);
	                } else if (TextUtils.isEmpty(decryptedKey)
	                        || decryptedKey.equalsIgnoreCase("300")
	                        || decryptedKey.equalsIgnoreCase("400")) {
	                    result = "";
	                } else {
	                    result = getParser().parseCardResponse(decryptedKey);
	                }
	            } catch (Exception e) {
	                result = e.getMessage();
	            }
	        } catch (Exception e) {
	            result = e.getMessage();
	        }

	        return result;
	    }

	    @Override
	    protected Object doInBackground(Object[] params) {
	        return runRequest((String[]) params);
	    }
	}

	/**
	 * Sends blokujKarte. blockFlag chooses how the request is signed, but the reply always goes
	 * through decryptAuthorizedResponse, whatever the flag.
	 */
	private class CardBlockTask extends RequestTask {
		private String password = "";
		private String cardId;
		private String blockFlag = "";
		private String cryptoKey;

		private CardBlockTask(String password, String cryptoKey, String cardId, String blockFlag,
				ScreenHost callback) {
			super(callback);
			this.cardId = cardId;
			this.password = password;
			this.cryptoKey = cryptoKey;
			this.blockFlag = blockFlag;
		}

		@Override
		protected String runRequest(String... param) {
			String obj;
			String messageBase64;
			String responseBase64;

			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = getCrypto().generateSessionKeys();
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];

			String iduz = getCurrentUser().getProfileId();
			String messageXML = "<req><proc>blokujKarte</proc><params><s>" + App.component.sessionManager().getSession().getSessionId() + "</s><idProfOp>" + iduz +
					"</idProfOp><idKarty>" + cardId + "</idKarty><pass>" + password + "</pass><blokuj>" + blockFlag +
					"</blokuj></params></req>";

			// Blocking needs no authorization key, unblocking does
			String sign = "";
			// Only "1" and "0" (in any case) choose a signing path. Any other flag leaves sign
			// empty, and the request is still posted with an empty arg4.
			if (blockFlag.equalsIgnoreCase("1"))
				sign = getCrypto().encryptRequest(messageBase64,
						responseBase64, messageXML, App.component.sessionManager().getSession().getServerConfig().getServerKey());
			else if (blockFlag.equalsIgnoreCase("0"))
				sign = getCrypto().encryptAuthorizedRequest(cryptoKey, messageBase64,
						responseBase64, messageXML, App.component.sessionManager().getSession().getServerConfig().getServerKey());
			try {
				messageObj.put("arg1", getDeviceId());
				messageObj.put("arg2", App.component.sessionManager().getSession().getServerConfig().getAppKey());
				messageObj.put("arg3", RsaEncryptor.encrypt(App.component.sessionManager().getSession().getServerConfig().getSecret(), App.component.sessionManager().getSession().getServerConfig()
						.getPublicKey()));
				messageObj.put("arg4", sign);

				obj = new ApiClient(App.component.context()).post(
						messageObj.toString(), App.component.sessionManager().getSession().getServerConfig().getServiceUrl(), "3");

				try {
					String decryptedKey = getCrypto().decryptAuthorizedResponse(
							Base64.decode(responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj, BankOperations.this, callback);
					if (decryptedKey.equalsIgnoreCase("error")) {
						result = getParser().parseCardResponse(obj);
					} else if (TextUtils.isEmpty(decryptedKey)
							|| decryptedKey.equalsIgnoreCase("300")
							|| decryptedKey.equalsIgnoreCase("400")) {
						result = "";
					} else {
						result = getParser().parseCardResponse(decryptedKey);
					}
				} catch (Exception e) {
					result = e.getMessage();
				}
			} catch (Exception e) {
				result = e.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}
	}

	/**
	 * Sends zastrzezKarte. There is no block flag, and signing always uses cryptoKey.
	 */
	private class CardRestrictTask extends RequestTask {
		private String password = "";
		private String cardId;
		private String cryptoKey;

		private CardRestrictTask(String password, String cryptoKey, String cardId,
				ScreenHost callback) {
			super(callback);
			this.cardId = cardId;
			this.password = password;
			this.cryptoKey = cryptoKey;
		}

		@Override
		protected String runRequest(String... param) {
			String obj;
			String messageBase64;
			String responseBase64;

			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = getCrypto().generateSessionKeys();
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];

			String iduz = getCurrentUser().getProfileId();
			String messageXML = "<req><proc>zastrzezKarte</proc><params><s>" + App.component.sessionManager().getSession().getSessionId() + "</s><idProfOp>" + iduz +
					"</idProfOp><idKarty>" + cardId + "</idKarty><pass>" + password + "</pass></params></req>";

			String sign = getCrypto().encryptAuthorizedRequest(cryptoKey, messageBase64,
					responseBase64, messageXML, App.component.sessionManager().getSession().getServerConfig().getServerKey());
			try {
				messageObj.put("arg1", getDeviceId());
				messageObj.put("arg2", App.component.sessionManager().getSession().getServerConfig().getAppKey());
				messageObj.put("arg3", RsaEncryptor.encrypt(App.component.sessionManager().getSession().getServerConfig().getSecret(), App.component.sessionManager().getSession().getServerConfig()
						.getPublicKey()));
				messageObj.put("arg4", sign);

				obj = new ApiClient(App.component.context()).post(
						messageObj.toString(), App.component.sessionManager().getSession().getServerConfig().getServiceUrl(), "3");

				try {
					String decryptedKey = getCrypto().decryptAuthorizedResponse(
							Base64.decode(responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj,
							BankOperations.this, callback);
					if (decryptedKey.equalsIgnoreCase("error")) {
						result = getParser().parseCardResponse(obj);
					} else if (TextUtils.isEmpty(decryptedKey)
							|| decryptedKey.equalsIgnoreCase("300")
							|| decryptedKey.equalsIgnoreCase("400")) {
						result = "";
					} else {
						result = getParser().parseCardResponse(decryptedKey);
					}
				} catch (Exception e) {
					result = e.getMessage();
				}
			} catch (Exception e) {
				result = e.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}
	}

	/**
	 * Sends aktywujKarte. Signing always uses cryptoKey, and the reply goes through
	 * decryptAuthorizedResponse.
	 */
	private class CardActivateTask extends RequestTask {
		private String password = "";
		private String cardId;
		private String cryptoKey;

		private CardActivateTask(String password, String cryptoKey, String cardId,
				ScreenHost callback) {
			super(callback);
			this.cardId = cardId;
			this.password = password;
			this.cryptoKey = cryptoKey;
		}

		@Override
		protected String runRequest(String... param) {
			String obj;
			String messageBase64;
			String responseBase64;

			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = getCrypto().generateSessionKeys();
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];

			String iduz = getCurrentUser().getProfileId();
			String messageXML = "<req><proc>aktywujKarte</proc><params><s>" + App.component.sessionManager().getSession().getSessionId() + "</s><idProfOp>" + iduz +
					"</idProfOp><idKarty>" + cardId + "</idKarty><pass>" + password + "</pass></params></req>";

			String sign = "";
			sign = getCrypto().encryptAuthorizedRequest(cryptoKey, messageBase64,
					responseBase64, messageXML, App.component.sessionManager().getSession().getServerConfig().getServerKey());
			try {
				messageObj.put("arg1", getDeviceId());
				messageObj.put("arg2", App.component.sessionManager().getSession().getServerConfig().getAppKey());
				messageObj.put("arg3", RsaEncryptor.encrypt(App.component.sessionManager().getSession().getServerConfig().getSecret(), App.component.sessionManager().getSession().getServerConfig()
						.getPublicKey()));
				messageObj.put("arg4", sign);

				obj = new ApiClient(App.component.context()).post(
						messageObj.toString(), App.component.sessionManager().getSession().getServerConfig().getServiceUrl(), "3");

				try {
					String decryptedKey = getCrypto().decryptAuthorizedResponse(
							Base64.decode(responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj,
							BankOperations.this, callback);
					if (decryptedKey.equalsIgnoreCase("error")) {
						result = getParser().parseCardResponse(obj);
					} else if (TextUtils.isEmpty(decryptedKey)
							|| decryptedKey.equalsIgnoreCase("300")
							|| decryptedKey.equalsIgnoreCase("400")) {
						result = "";
					} else {
						result = getParser().parseCardResponse(decryptedKey);
					}
				} catch (Exception e) {
					result = e.getMessage();
				}
			} catch (Exception e) {
				result = e.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}
	}

	/**
	 * Sends zmienLimityKarty. limits is inserted into limity as given. The request is signed with
	 * cryptoKey, but the reply is read with decryptResponse.
	 */
	private class CardLimitsTask extends RequestTask {
		private String password = "";
		private String cardId;
		private String limits;
		private String cryptoKey;

		private CardLimitsTask(String password, String cryptoKey, String cardId,
				String limits, ScreenHost callback) {
			super(callback);
			this.cardId = cardId;
			this.password = password;
			this.cryptoKey = cryptoKey;
			this.limits = limits;
		}

		@Override
		protected String runRequest(String... param) {
			String obj;
			String messageBase64;
			String responseBase64;

			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = getCrypto().generateSessionKeys();
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];

			String iduz = getCurrentUser().getProfileId();
			String messageXML = "<req><proc>zmienLimityKarty</proc><params><s>" + App.component.sessionManager().getSession().getSessionId() + "</s><idProfOp>" + iduz +
					"</idProfOp><idKarty>" + cardId + "</idKarty><pass>" + password + "</pass><limity>" +
					limits + "</limity></params></req>";

			String sign = "";
			sign = getCrypto().encryptAuthorizedRequest(cryptoKey, messageBase64,
					responseBase64, messageXML, App.component.sessionManager().getSession().getServerConfig().getServerKey());
			try {
				messageObj.put("arg1", getDeviceId());
				messageObj.put("arg2", App.component.sessionManager().getSession().getServerConfig().getAppKey());
				messageObj.put("arg3", RsaEncryptor.encrypt(App.component.sessionManager().getSession().getServerConfig().getSecret(), App.component.sessionManager().getSession().getServerConfig()
						.getPublicKey()));
				messageObj.put("arg4", sign);

				obj = new ApiClient(App.component.context()).post(
						messageObj.toString(), App.component.sessionManager().getSession().getServerConfig().getServiceUrl(), "3");

				try {
					String decryptedKey = getCrypto().decryptResponse(
							Base64.decode(responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj);
					if (decryptedKey.equalsIgnoreCase("error")) {
						result = getParser().parseCardResponse(obj);
					} else if (TextUtils.isEmpty(decryptedKey)
							|| decryptedKey.equalsIgnoreCase("300")
							|| decryptedKey.equalsIgnoreCase("400")) {
						result = "";
					} else {
						result = getParser().parseCardResponse(decryptedKey);
					}
				} catch (Exception e) {
					result = e.getMessage();
				}
			} catch (Exception e) {
				result = e.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}
	}

	/**
	 * Fire-and-forget log entry. It is signed without an authorization key, and the reply is never
	 * read.
	 */
	private class LogWriteTask extends RequestTask {
		private String log;

		private LogWriteTask(String message, ScreenHost callback) {
			super(callback);
			log = message;
		}

		@Override
		protected String runRequest(String... param) {
			String messageBase64;
			String responseBase64;

			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = App.component.crypto().generateSessionKeys();
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];

			// The only content is the message text; no session id or profile id is sent. log is
			// inserted into msg as given.
			String messageXML = "<req><proc>zapiszDoLogu</proc><params><msg>" + log + "</msg></params></req>";

			String sign = App.component.crypto().encryptRequest(messageBase64,
					responseBase64, messageXML, App.component.sessionManager().getSession().getServerConfig().getServerKey());
			// Every failure here is swallowed, including the post itself. result stays "", so the
			// host always receives an empty string.
			try {
				messageObj.put("arg1", getDeviceId());
				messageObj.put("arg2", App.component.sessionManager().getSession().getServerConfig().getAppKey());
				messageObj.put("arg3", RsaEncryptor.encrypt(App.component.sessionManager().getSession().getServerConfig().getSecret(), App.component.sessionManager().getSession().getServerConfig()
								.getPublicKey()));
				messageObj.put("arg4", sign);

				// The reply is not needed
				new ApiClient(App.component.context()).post(messageObj.toString(),
						App.component.sessionManager().getSession().getServerConfig().getServiceUrl(), "3");
			} catch (Exception ignored) {
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}
	}

	/**
	 * Request without an authorization key. typ is inserted as given, and the reply is parsed with
	 * parseBlikLimits.
	 */
	private class BlikLimitsTask extends RequestTask {
		private String blikType = "";

		private BlikLimitsTask(String typ, ScreenHost callback) {
			super(callback);
			blikType = typ;
		}

		@Override
		protected String runRequest(String... param) {
			String obj;
			String messageBase64;
			String responseBase64;

			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = App.component.crypto().generateSessionKeys();
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];

			String messageXML = "<req><proc>blikPobierzLimity</proc><params><s>" + App.component.sessionManager().getSession().getSessionId() + "</s><idProfOp>" + App.component.userManager().getCurrentUser().getProfileId() + "</idProfOp><typ>" + blikType + "</typ></params></req>";

			String sign = getCrypto().encryptRequest(messageBase64,
					responseBase64, messageXML, App.component.sessionManager().getSession().getServerConfig().getServerKey());
			try {
				messageObj.put("arg1", getDeviceId());
				messageObj.put("arg2", App.component.sessionManager().getSession().getServerConfig().getAppKey());
				messageObj.put("arg3", RsaEncryptor.encrypt(App.component.sessionManager().getSession().getServerConfig().getSecret(), App.component.sessionManager().getSession().getServerConfig()
						.getPublicKey()));
				messageObj.put("arg4", sign);

				obj = new ApiClient(App.component.context()).post(
						messageObj.toString(), App.component.sessionManager().getSession().getServerConfig().getServiceUrl(), "3");

				try {
					String decryptedKey = getCrypto().decryptResponse(
							Base64.decode(responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj);
					if (decryptedKey.equalsIgnoreCase("error")) {
						result = getParser().parseBlikLimits(obj);
					} else if (TextUtils.isEmpty(decryptedKey)
							|| decryptedKey.equalsIgnoreCase("300")
							|| decryptedKey.equalsIgnoreCase("400")) {
						result = "";
					} else {
						result = getParser().parseBlikLimits(decryptedKey);
					}
				} catch (Exception e) {
					result = e.getMessage();
				}
			} catch (Exception e) {
				result = e.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}
	}

	/**
	 * Sends usunPrzelewy for one account number and transfer id. It is signed with cryptoKey, and
	 * the reply is parsed with parseTransfersResponse.
	 */
	private class DeleteTransfersTask extends RequestTask {
		private String password = "";
		private String transferId;
		private String cryptoKey;
		private String numer_rach;

		private DeleteTransfersTask(String password, String cryptoKey, String transferId,
				String numer_rach, ScreenHost callback) {
			super(callback);
			this.transferId = transferId;
			this.numer_rach = numer_rach;
			this.password = password;
			this.cryptoKey = cryptoKey;
		}

		@Override
		protected String runRequest(String... param) {
			String obj;
			String messageBase64;
			String responseBase64;

			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = getCrypto().generateSessionKeys();
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];

			String iduz = getCurrentUser().getProfileId();
			String messageXML = "<req><proc>usunPrzelewy</proc><params><s>" + App.component.sessionManager().getSession().getSessionId() + "</s><idProfOp>" + iduz +
					"</idProfOp><nrRach>" + numer_rach + "</nrRach><pass>" + password
					+ "</pass><idP>" + transferId + "</idP></params></req>";

			String sign = "";
			sign = getCrypto().encryptAuthorizedRequest(cryptoKey, messageBase64,
					responseBase64, messageXML, App.component.sessionManager().getSession().getServerConfig().getServerKey());
			try {
				messageObj.put("arg1", getDeviceId());
				messageObj.put("arg2", App.component.sessionManager().getSession().getServerConfig().getAppKey());
				messageObj.put("arg3", RsaEncryptor.encrypt(App.component.sessionManager().getSession().getServerConfig().getSecret(), App.component.sessionManager().getSession().getServerConfig()
						.getPublicKey()));
				messageObj.put("arg4", sign);

				obj = new ApiClient(App.component.context()).post(
						messageObj.toString(), App.component.sessionManager().getSession().getServerConfig().getServiceUrl(), "3");

				try {
					String decryptedKey = getCrypto().decryptAuthorizedResponse(
							Base64.decode(responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj,
							BankOperations.this, callback);
					if (decryptedKey.equalsIgnoreCase("error")) {
						result = getParser().parseTransfersResponse(obj);
					} else if (TextUtils.isEmpty(decryptedKey)
							|| decryptedKey.equalsIgnoreCase("300")
							|| decryptedKey.equalsIgnoreCase("400")) {
						result = "";
					} else {
						result = getParser().parseTransfersResponse(decryptedKey);
					}
				} catch (Exception e) {
					result = e.getMessage();
				}
			} catch (Exception e) {
				result = e.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}
	}

	/**
	 * Sends podpiszPrzelewy. Signing and reply handling are the same as in DeleteTransfersTask,
	 * with wycofaj added.
	 */
	private class SignTransfersTask extends RequestTask {
		private String password = "";
		private String transferId;
		private String numer_rach;
		private String cryptoKey;
		private boolean odwolac = false;

		private SignTransfersTask(String password, String cryptoKey, String transferId,
				String numer_rach, boolean odwolac, ScreenHost callback) {
			super(callback);
			this.transferId = transferId;
			this.numer_rach = numer_rach;
			this.odwolac = odwolac;
			this.password = password;
			this.cryptoKey = cryptoKey;
		}

		@Override
		protected String runRequest(String... param) {
			String obj;
			String messageBase64;
			String responseBase64;

			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = getCrypto().generateSessionKeys();
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];

			String iduz = getCurrentUser().getProfileId();
			String messageXML = "<req><proc>podpiszPrzelewy</proc><params><s>" + App.component.sessionManager().getSession().getSessionId() + "</s><idProfOp>" + iduz +
					"</idProfOp><nrRach>" + numer_rach + "</nrRach><pass>" + password
					+ "</pass><idP>" + transferId + "</idP><wycofaj>" + odwolac + "</wycofaj></params></req>";

			String sign = "";
			sign = getCrypto().encryptAuthorizedRequest(cryptoKey, messageBase64,
					responseBase64, messageXML, App.component.sessionManager().getSession().getServerConfig().getServerKey());
			try {
				messageObj.put("arg1", getDeviceId());
				messageObj.put("arg2", App.component.sessionManager().getSession().getServerConfig().getAppKey());
				messageObj.put("arg3", RsaEncryptor.encrypt(App.component.sessionManager().getSession().getServerConfig().getSecret(), App.component.sessionManager().getSession().getServerConfig()
						.getPublicKey()));
				messageObj.put("arg4", sign);

				obj = new ApiClient(App.component.context()).post(
						messageObj.toString(), App.component.sessionManager().getSession().getServerConfig().getServiceUrl(), "3");

				try {
					String decryptedKey = getCrypto().decryptAuthorizedResponse(
							Base64.decode(responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj,
							BankOperations.this, callback);
					if (decryptedKey.equalsIgnoreCase("error")) {
						result = getParser().parseTransfersResponse(obj);
					} else if (TextUtils.isEmpty(decryptedKey)
							|| decryptedKey.equalsIgnoreCase("300")
							|| decryptedKey.equalsIgnoreCase("400")) {
						result = "";
					} else {
						result = getParser().parseTransfersResponse(decryptedKey);
					}
				} catch (Exception e) {
					result = e.getMessage();
				}
			} catch (Exception e) {
				result = e.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}
	}

	/**
	 * Sends akceptujPrzelewy. It matches SignTransfersTask except for the proc name.
	 */
	private class AcceptTransfersTask extends RequestTask {
		private String password = "";
		private String transferId;
		private String numer_rach;
		private String cryptoKey;
		private boolean odwolac = false;

		private AcceptTransfersTask(String password, String cryptoKey, String transferId,
				String numer_rach, boolean odwolac, ScreenHost callback) {
			super(callback);
			this.transferId = transferId;
			this.numer_rach = numer_rach;
			this.odwolac = odwolac;
			this.password = password;
			this.cryptoKey = cryptoKey;
		}

		@Override
		protected String runRequest(String... param) {
			String obj;
			String messageBase64;
			String responseBase64;

			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = getCrypto().generateSessionKeys();
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];

			String iduz = getCurrentUser().getProfileId();
			String messageXML = "<req><proc>akceptujPrzelewy</proc><params><s>" + App.component.sessionManager().getSession().getSessionId() + "</s><idProfOp>" + iduz +
					"</idProfOp><nrRach>" + numer_rach + "</nrRach><pass>" + password
					+ "</pass><idP>" + transferId + "</idP><wycofaj>" + odwolac + "</wycofaj></params></req>";

			String sign = "";
			sign = getCrypto().encryptAuthorizedRequest(cryptoKey, messageBase64,
					responseBase64, messageXML, App.component.sessionManager().getSession().getServerConfig().getServerKey());
			try {
				messageObj.put("arg1", getDeviceId());
				messageObj.put("arg2", App.component.sessionManager().getSession().getServerConfig().getAppKey());
				messageObj.put("arg3", RsaEncryptor.encrypt(App.component.sessionManager().getSession().getServerConfig().getSecret(), App.component.sessionManager().getSession().getServerConfig()
						.getPublicKey()));
				messageObj.put("arg4", sign);

				obj = new ApiClient(App.component.context()).post(
						messageObj.toString(), App.component.sessionManager().getSession().getServerConfig().getServiceUrl(), "3");

				try {
					String decryptedKey = getCrypto().decryptAuthorizedResponse(
							Base64.decode(responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj,
							BankOperations.this, callback);
					if (decryptedKey.equalsIgnoreCase("error")) {
						result = getParser().parseTransfersResponse(obj);
					} else if (TextUtils.isEmpty(decryptedKey)
							|| decryptedKey.equalsIgnoreCase("300")
							|| decryptedKey.equalsIgnoreCase("400")) {
						result = "";
					} else {
						result = getParser().parseTransfersResponse(decryptedKey);
					}
				} catch (Exception e) {
					result = e.getMessage();
				}
			} catch (Exception e) {
				result = e.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}
	}

	// Base of the request tasks: shows progress before the request and hands the result to the host afterwards
	class RequestTask extends AsyncTask {
		/**
		 * Subclasses pass callback to decryptAuthorizedResponse. It must be non-null, because
		 * onPreExecute and handleResult dereference it without a check.
		 */
		final ScreenHost callback;

		private RequestTask(ScreenHost callback) {
			this.callback = callback;
		}

		/**
		 * Subclasses override this. Whatever they return reaches onPostExecute unchanged, and that
		 * includes null.
		 */
		protected String runRequest(String... params) {
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Requests started from LogActivity or SplashActivity skip sendNetworkOperation. Every
			// other host calls it before the request runs.
			if (callback.getHostActivity() instanceof LogActivity
					|| callback.getHostActivity() instanceof SplashActivity) {

			} else {
				sendNetworkOperation();
			}

			// Only an active host gets its container refreshed. Any exception from refreshView is
			// dropped, so the request still starts.
			try {
				if (callback.isActive())
					refreshView(callback.getContainer());
			} catch (Exception ignored) {
			}

			// refresh runs whether or not the host is active.
			callback.refresh();

			super.onPreExecute();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			// The cast holds because every runRequest here returns a String or null.
			handleResult((String) result);
		}

		protected void handleResult(String result) {
			super.onPostExecute(result);
			// Exceptions from clearViews are swallowed so that setData always runs. clearResponse
			// runs only after the host has received the result.
			try {
				clearViews(callback.getContainer());
			} catch (Exception ignored) {
			}
			callback.setData(result);
			clearResponse();
		}

		@Override
		@SuppressWarnings("unchecked")
		protected Object doInBackground(Object... params) {
			// At runtime params must really be a String[]. The Object[] is cast, not copied, so an
			// array of any other type throws ClassCastException. None of the tasks here read it,
			// because their inputs come from constructor fields.
			return runRequest((String[]) params);
		}
	}
}
