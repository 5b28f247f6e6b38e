/*
 * Lets the user pick a tax form type from a spinner and then a tax contractor, and reports the
 * choice to the host activity through TaxFormListener. Spinner titles come from the app
 * component's item details; when there are none, loadTaxForms is requested and its callback builds
 * the spinner again. Picking a title looks up its ItemDetails and branches on the description "1",
 * "2" or "3": searchable office list, one fixed contractor, or a typed account number with a
 * choose button. The tax contractor list held by App.component.app() is shared state: each branch
 * or network callback writes it, and refreshContractors copies it into the adapter. The shared
 * list is emptied when the view is created, on "1" and "3" selections and when the view is
 * destroyed.
 */
package pl.alnedex.mobile2.fragment.contractors;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.activities.PaymentActivity;
import pl.alnedex.mobile2.adapters.TaxAdapter;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.ItemDetails;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.TaxContractor;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MySearchView;
import pl.alnedex.mobile2.view.MyTextView;

/**
 * Implements OnQueryTextListener so that submits from the search view reach onQueryTextSubmit.
 */
public class TaxFormFragment extends Fragment implements SearchView.OnQueryTextListener {

	/**
	 * Spaces are removed from the typed account number before its length is checked.
	 */
	private static final String SPACER = " ";
	private ConfirmDialogParams messageDialog = null;
	/**
	 * Kept so submitAccount does not open a second warning while one is still showing.
	 */
	private Dialog alertDialog = null;
	
	private TaxFormListener listener;

	/**
	 * The two-argument form is used for taps on a list row, and the three-argument form is used by
	 * submitAccount with lastSubmit set to true.
	 */
	public interface TaxFormListener {
		void onContractorSelected(TaxContractor contractor, String formType);
		void onContractorSelected(TaxContractor contractor, String formType, Boolean lastSubmit);
	}

	/**
	 * Filled from the item detail titles in setupSpinner, in item detail order, so spinner
	 * positions follow that list.
	 */
	private ArrayList<String> formTypeNames = new ArrayList<>();
	private Customer selected = null;

	private ConstraintLayout rootLayout;
	private ConstraintLayout formLayout;
	private Spinner formTypeSpinner;
	private FrameLayout recyclerWrapper;
	private MyTextView cityLabel;
	private MySearchView searchView;
	private MyTextView microLabel;
	private EditText microInput;
	private MyButton chooseButton;
	private RecyclerView recyclerView;
	TaxAdapter adapter;
	private TextView noTaxView;
	private AppUtils.DialogWrapper loadingDialog;
	boolean active = false;
	private String formType = "";
	private boolean searchEnabled = true;
	private String searchQuery = "";
	/**
	 * The list the row click handler indexes into; refreshContractors points it at the same shared
	 * list it copies into the adapter, so a tapped position maps to the contractor shown in that
	 * row.
	 */
	private ArrayList<TaxContractor> contractors;

	/**
	 * The first onItemSelected, fired after setSelection(0), only clears this flag; later type "1"
	 * selections run a search with the current query.
	 */
	private boolean firstSelection = true;

	public TaxFormFragment() {
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v =  inflater.inflate(R.layout.fragment_choose_tax, container, false);


		return v;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host context must implement TaxFormListener, otherwise this cast throws
		// ClassCastException.
		listener = (TaxFormListener) context;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		selected = App.component.app().findActiveItem();

		// Emptied before it is read below, so results from an earlier visit do not reappear.
		App.component.app().setTaxContractors(new ArrayList<>());
		contractors = new ArrayList<>();
		getPaymentActivity().dispatchText(getString(R.string.wybor_organu_podatkowego));

		try {
			contractors = App.component.app().getTaxContractors();
			searchEnabled = App.component.app().isSearchEnabled();
			// bindViews runs first because the later steps use its views; setupRecycler creates
			// the adapter that refreshContractors and the spinner branches write into.
			bindViews(view);
			setupSpinner();
			setupRecycler();
			setupClickListeners();
			refreshContractors();
		}catch (Exception e){

		}
	}

	/**
	 * Returns null when the host is not a PaymentActivity.
	 */
	private PaymentActivity getPaymentActivity() {
		if(getActivity() instanceof  PaymentActivity){
			return (PaymentActivity)getActivity();
		}
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Skipped once the activity is finishing, since its window is being torn down.
		if(loadingDialog != null && !getActivity().isFinishing()) {
			loadingDialog.dismissIfShown();
		}
	}
	/**
	 * Shows the shared contractor list. With three stored contractors, the "no tax" text is hidden
	 * and the adapter holds those three; with none, the adapter is emptied and the text is shown.
	 */
	private void refreshContractors() {

		try {
			if(App.component.app().getTaxContractors().size() > 0) {
				noTaxView.setVisibility(View.GONE);
				contractors = App.component.app().getTaxContractors();
				adapter.taxItems.clear();
				adapter.taxItems.addAll(contractors);
				adapter.notifyDataSetChanged();
			}else {
				adapter.taxItems.clear();
				adapter.notifyDataSetChanged();
				noTaxView.setVisibility(View.VISIBLE);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void bindViews(View view) {
		loadingDialog = AppUtils.createDialogWrapper(getActivity(), LayoutInflater.from(getActivity()).inflate(R.layout.wait_dialog, null), false);

		rootLayout = (ConstraintLayout) view.findViewById(R.id.tax_form_root);
		formLayout = (ConstraintLayout) view.findViewById(R.id.tax_form_type_form);
		formTypeSpinner = (Spinner) view.findViewById(R.id.tax_form_type);
		cityLabel = (MyTextView) view.findViewById(R.id.tax_form_city_label);
		// Every type-specific control starts hidden, and applyFormType reveals the ones the chosen
		// type needs.
		cityLabel.setVisibility(View.GONE);
		searchView = (MySearchView) view.findViewById(R.id.tax_search_view);
		searchView.setOnQueryTextListener(this);
		searchView.setQueryHint(getString(R.string.szukaj));
		searchView.setVisibility(View.GONE);
		microLabel = (MyTextView) view.findViewById(R.id.tax_micro_label);
		microLabel.setVisibility(View.GONE);
		microInput = (EditText) view.findViewById(R.id.tax_micro);
		microInput.setVisibility(View.GONE);
		noTaxView = (TextView) view.findViewById(R.id.no_tax_view);
		noTaxView.setVisibility(View.GONE);
		recyclerWrapper = (FrameLayout) view.findViewById(R.id.tax_recycler_wrapper);
		recyclerView = (RecyclerView) view.findViewById(R.id.tax_recycler_view);
		chooseButton = (MyButton) view.findViewById(R.id.choose_tax_contractor_button);
		chooseButton.setVisibility(View.GONE);

		if(App.component.app().getTaxContractors().size() > 0) {
			noTaxView.setVisibility(View.GONE);
		}else {
			noTaxView.setVisibility(View.VISIBLE);
		}
	}

	private void setupRecycler() {
		adapter = new TaxAdapter(new ItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// The form type sent is the spinner's current title, not the "1"/"2"/"3"
				// description.
				notifySelected(contractors.get(position), formTypeSpinner.getSelectedItem().toString());
			}

			@Override
			public void onItemBound(Object item) {

			}

			@Override
			public void onItemAction(MedicalRecord medicalRecord, String className) {

			}
		}, contractors);
		recyclerView.setAdapter(adapter);
	}

	private void setupSpinner() {

		// Each branch finds the ItemDetails again by the selected title; if no title matches, or
		// the description is not 1, 2 or 3, nothing changes.
		formTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

				if(findTaxOffice(formTypeSpinner.getSelectedItem().toString()) != null) {
					if(findTaxOffice(formTypeSpinner.getSelectedItem().toString()).getDescription().equalsIgnoreCase("1")) {
						App.component.app().setTaxContractors(new ArrayList<>());
						applyFormType("1");
						refreshContractors();
						if(!firstSelection) {
							// Unlike onQueryTextSubmit, this search does not enforce the
							// three-character minimum, so an empty query can be sent.
							searchTaxOffices(formTypeSpinner.getSelectedItem().toString(), searchView.getQuery().toString());
						}else {
							firstSelection = false;
						}
					}else if(findTaxOffice(formTypeSpinner.getSelectedItem().toString()).getDescription().equalsIgnoreCase("2")) {
						applyFormType("2");
						// Type "2" needs no request: the matched item's code, URL, image URL and
						// label are copied into a single contractor, which becomes the whole
						// shared list and the only row shown.
						ArrayList<TaxContractor> taxContractors = new ArrayList<>();
						TaxContractor taxContractor = new TaxContractor();
						taxContractor.setCode(findTaxOffice(formTypeSpinner.getSelectedItem().toString()).getCode());
						taxContractor.setUrl(findTaxOffice(formTypeSpinner.getSelectedItem().toString()).getUrl());
						taxContractor.setImageUrl(findTaxOffice(formTypeSpinner.getSelectedItem().toString()).getImageUrl());
						taxContractor.setLabel(findTaxOffice(formTypeSpinner.getSelectedItem().toString()).getLabel());
						taxContractors.add(taxContractor);
						App.component.app().setTaxContractors(taxContractors);
						refreshContractors();
					}else if(findTaxOffice(formTypeSpinner.getSelectedItem().toString()).getDescription().equalsIgnoreCase("3")) {
						App.component.app().setTaxContractors(new ArrayList<>());
						applyFormType("3");
						refreshContractors();
					}else {
						return;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		// With no item details yet, the forms are fetched, and loadTaxOffices' callback calls this
		// method again once they arrive.
		if(App.component.app().getItemDetails().size() > 0 ) {
			for(ItemDetails itemDetails : App.component.app().getItemDetails()) {
				formTypeNames.add(itemDetails.getTitle());
			}
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_dropdown_item, formTypeNames);
			formTypeSpinner.setAdapter(spinnerArrayAdapter);
			// Selecting position 0 triggers the first onItemSelected, which firstSelection
			// handles.
			formTypeSpinner.setSelection(0);

		}else {
			loadTaxOffices();
		}
	}

	private void setupClickListeners() {
		chooseButton.setOnClickListener(this::submitAccount);
		// Tapping the search view opens it when it is iconified and collapses it when it is open.
		searchView.setOnClickListener(this::toggleSearch);
	}
	private void toggleSearch(View view) {
		searchView.setIconified(!searchView.isIconified());
	}

	/**
	 * Sets which controls are visible for the type. Type "3" also starts loadAccountDetails("0",
	 * "") and shows the choose button; type "2" refreshes the list here and again in the spinner
	 * branch once its single contractor is stored.
	 */
	private void applyFormType(String formType) {
		switch (formType) {
			case "1":
					cityLabel.setVisibility(View.VISIBLE);
					searchView.setVisibility(View.VISIBLE);
					microLabel.setVisibility(View.GONE);
					microInput.setVisibility(View.GONE);
					chooseButton.setVisibility(View.GONE);
				break;
			case "2":
				cityLabel.setVisibility(View.GONE);
				searchView.setVisibility(View.GONE);
				microLabel.setVisibility(View.GONE);
				microInput.setVisibility(View.GONE);
				chooseButton.setVisibility(View.GONE);
				refreshContractors();
				break;
			case "3":
				cityLabel.setVisibility(View.GONE);
				searchView.setVisibility(View.GONE);
				microLabel.setVisibility(View.VISIBLE);
				microInput.setVisibility(View.VISIBLE);
				loadAccountDetails("0","");
				chooseButton.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Trims the title and compares it case-insensitively with each ItemDetails title, so " vat "
	 * matches "VAT". Returns the first match, or null when there are no details or no title
	 * matches.
	 */
	private ItemDetails findTaxOffice(String title) {
		if(App.component.app().getItemDetails().size() > 0 ) {
			for(ItemDetails itemDetails : App.component.app().getItemDetails()) {
				if(title.trim().equalsIgnoreCase(itemDetails.getTitle())) {
					return itemDetails;
				}
			}
			return null;
		}else {
			return null;
		}
	}

	private void showToast(String message, Integer colorResource) {
		Toast t = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
		// The toast's view can be null, and then the toast is shown in the default color.
		if (t.getView() != null) {
			TextView v = t.getView().findViewById(android.R.id.message);
			v.setTextColor(ContextCompat.getColor(getActivity(), colorResource));
		}
		t.show();
	}



	/**
	 * The repository calls refresh when the request starts, which shows the wait dialog, and calls
	 * setData with the result. The spinner is rebuilt only when the payload is non-blank and the
	 * session's last response result is "OK".
	 */
	private void loadTaxOffices() {
		App.component.repository().loadTaxForms(new ScreenHost<String>() {

			@Override
			public Customer getUser() {
				return null;
			}

			@Override
			public void setData(String params) {
				// The response can arrive after the fragment has left its activity, and then it is
				// ignored.
				if(getActivity() == null) {
					return;
				}
				if(loadingDialog != null && !getActivity().isFinishing()) {
					loadingDialog.dismissIfShown();
				}
				if (params != null && !params.trim().equalsIgnoreCase("") &&
						App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
					setupSpinner();
				}
			}

			@Override
			public MutableLiveData<Customer> getUserLiveData() {
				return null;
			}

			@Override
			public MedicalRecord getCurrentPost() {
				return null;
			}

			@Override
			public void refresh() {
				noTaxView.setVisibility(View.GONE);
				if(loadingDialog != null && !getActivity().isFinishing()) {
					loadingDialog.show();
				}
			}

			@Override
			public ViewGroup getContainer() {
				return recyclerWrapper;
			}

			@Override
			public boolean isActive() {
				return false;
			}

			@Override
			public AppCompatActivity getHostActivity() {
				return (AppCompatActivity) getActivity();
			}
		});
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if(loadingDialog != null && !getActivity().isFinishing()) {
			loadingDialog.dismissIfShown();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// Clears the shared list so the next screen that reads it starts empty.
			App.component.app().setTaxContractors(new ArrayList<>());
		}catch (Exception e) {}
	}

	/**
	 * Follows the same callback pattern as loadTaxOffices. On an "OK" result it redisplays
	 * whatever the shared list now holds, and it supplies no container.
	 */
	private void loadAccountDetails(String orderId, String accountCode) {
		App.component.repository().loadTaxOffices(orderId, accountCode, new ScreenHost<String>() {
			@Override
			public Customer getUser() {
				return null;
			}

			@Override
			public void setData(String params) {
				if(getActivity() == null) {
					return;
				}
				if(loadingDialog != null && !getActivity().isFinishing()) {
					loadingDialog.dismissIfShown();
				}
				if (params != null && !params.trim().equalsIgnoreCase("") &&
						App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
					refreshContractors();
				}
			}

			@Override
			public MutableLiveData<Customer> getUserLiveData() {
				return null;
			}

			@Override
			public MedicalRecord getCurrentPost() {
				return null;
			}

			@Override
			public void refresh() {
				if(loadingDialog != null && !getActivity().isFinishing()) {
					loadingDialog.show();
				}
			}

			@Override
			public ViewGroup getContainer() {
				return null;
			}

			@Override
			public boolean isActive() {
				return false;
			}

			@Override
			public AppCompatActivity getHostActivity() {
				return (AppCompatActivity) getActivity();
			}
		});
	}

	// Forwards the selected tax contractor to the host activity.
	private void notifySelected(TaxContractor taxContractor, String formType) {
		this.listener.onContractorSelected(taxContractor, formType);
	}

	/**
	 * Used only from submitAccount, with a contractor that carries just the typed account code.
	 */
	private void notifySelectedWithFlag(TaxContractor taxContractor, String formType, Boolean lastSubmit) {
		this.listener.onContractorSelected(taxContractor, formType, lastSubmit);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Queries under three characters only show a warning toast. Returning true marks the
		// submit as handled.
		if(query.length() < 3) {
			showToast(getString(R.string.podaj_3_znaki), R.color.cancel_color);
		}else {
			searchTaxOffices(formTypeSpinner.getSelectedItem().toString().trim(), query);
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		// Returning false leaves typing to the search view's default handling, so a search runs
		// only on submit.
		return false;
	}

	/**
	 * Sends the spinner title and the query. On an "OK" result, the refreshed shared list replaces
	 * the rows shown.
	 */
	private  void searchTaxOffices(String formType, String query){
		App.component.repository().loadTaxOffices(formType, query, new ScreenHost<String>() {

			@Override
			public Customer getUser() {
				return null;
			}

			@Override
			public void setData(String params) {
				if(getActivity() == null) {
					return;
				}
				if(loadingDialog != null && !getActivity().isFinishing()) {
					loadingDialog.dismissIfShown();
				}
				if (params != null && !params.trim().equalsIgnoreCase("") &&
						App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
					refreshContractors();
				}
			}

			@Override
			public MutableLiveData<Customer> getUserLiveData() {
				return null;
			}

			@Override
			public MedicalRecord getCurrentPost() {
				return null;
			}

			@Override
			public void refresh() {
				noTaxView.setVisibility(View.GONE);
				if(loadingDialog != null && !getActivity().isFinishing()) {
					loadingDialog.show();
				}
			}

			@Override
			public ViewGroup getContainer() {
				return recyclerWrapper;
			}

			@Override
			public boolean isActive() {
				return false;
			}

			@Override
			public AppCompatActivity getHostActivity() {
				return (AppCompatActivity) getActivity();
			}
		});
	}

	private void submitAccount(View view) {
		// Validate input
		TaxContractor taxContractor = new TaxContractor();
		// With spaces removed, the number must be exactly 26 characters and contain that digit
		// sequence at an index above 0, so a match at the very start fails. For example, 32 typed
		// characters that include 6 spaces count as 26.
		if(microInput.getText().toString().replaceAll(SPACER, "").trim().length() == 26
				&& microInput.getText().toString().replaceAll(SPACER, "").indexOf("10100071222") > 0) {
			// The code keeps the text exactly as typed, spaces included.
			taxContractor.setCode(microInput.getText().toString());
			notifySelectedWithFlag(taxContractor, formTypeSpinner.getSelectedItem().toString(), true);
		} else {

			// A new warning is built only when none exists or the previous one has closed.
			if(alertDialog == null || !alertDialog.isShowing()) {
				alertDialog = AppUtils.createAlertDialog(
						buildMessageDialog(getString(R.string.nieprawidlowy_rachunek)));
				getPaymentActivity().styleDialog(alertDialog);
			}

		}
	}

	/**
	 * Builds a warning with an uppercase Polish-locale title, an OK button and an empty second
	 * label. Its callbacks do nothing, so closing it only dismisses it. The result is also stored
	 * in messageDialog.
	 */
	private ConfirmDialogParams buildMessageDialog(String message) {

		messageDialog = new ConfirmDialogParams(getActivity(),
				getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")), message, getString(android.R.string.ok), "",
				ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(),
				true, new DialogCallbacks() {
			@Override
			public void onPositiveClick() {

			}

			@Override
			public void onNegativeClick() {

			}

			@Override
			public void onNeutralClick() {

			}

			@Override
			public void onDismiss() {

			}

		});
		return messageDialog;
	}
}
