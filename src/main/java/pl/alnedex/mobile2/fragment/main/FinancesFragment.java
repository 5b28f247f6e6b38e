/*
 * Builds a finances screen as a tab strip over a pager, with three fixed pages and a fourth cards
 * page added only when getApiVersion() is at least 7 and hasCards() is true. onViewCreated runs
 * bindViews, then loadTabColor, then setupTabs; this order matters because configureTab parses the
 * tabTextColor value that loadTabColor reads from the theme. Each tab gets a custom view whose
 * text is tinted with the accent colour when selected and with the theme's text2pom colour
 * otherwise. Selecting the cards page while app data is not loaded calls openCard on that page.
 */
package pl.alnedex.mobile2.fragment.main;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapters.TabPagerAdapter;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.bills.BillsFragment;
import pl.alnedex.mobile2.fragment.bills.CardsFragment;
import pl.alnedex.mobile2.fragment.bills.CreditsFragment;
import pl.alnedex.mobile2.fragment.bills.DepositsFragment;
import pl.alnedex.mobile2.theme.ThemeColors;

public class FinancesFragment extends Fragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Assigned only in onPageSelected, from the adapter's page at position 3, so that openCard can
     * be called on it.
     */
    private CardsFragment cardsFragment;


    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    /**
     * Hides the toolbar image and menu, so this screen shows only a title.
     */
    private void setupToolbar() {
        toolbarImage.setVisibility(View.GONE);
        toolbarText.setText(getString(R.string.finanse));
        toolbarMenu.setVisibility(View.GONE);
    }

    private void bindViews(View rootView) {
        toolbarImage = rootView.findViewById(R.id.new_toolbar_image);
        toolbarText = rootView.findViewById(R.id.new_toolbar_text);
        toolbarMenu = rootView.findViewById(R.id.new_toolbar_menu);
        // Must run after the three toolbar lookups above, because setupToolbar dereferences those
        // fields.
        setupToolbar();

        viewPager = rootView.findViewById(R.id.finances_viewPager);
        tabLayout = rootView.findViewById(R.id.finances_tabLayout);


    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_finances_1, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        loadTabColor();
        // setupTabs needs viewPager and tabLayout, which bindViews assigns.
        setupTabs();
    }


    /**
     * Needs a tab to exist at position, so it can only run after the adapter is attached. The last
     * setTextColor call decides the colour: the accent colour when isActive is true, otherwise the
     * parsed tabTextColor.
     */
    private void configureTab(int position, String text, boolean isActive){
        TabLayout.Tab currentTab = tabLayout.getTabAt(position);

        currentTab.setCustomView(R.layout.custom_tab);
        ((TextView)currentTab.getCustomView().findViewById(R.id.tab)).setText(text);
        ((TextView)currentTab.getCustomView().findViewById(R.id.tab)).setTextColor(Color.parseColor(tabTextColor));
        ((TextView)currentTab.getCustomView().findViewById(R.id.tab)).setTextColor(isActive ? ThemeColors.getInstance().getAccentColor() : Color.parseColor(tabTextColor));

    }



    /**
     * Fallback colour that is used only until loadTabColor overwrites it with the theme attribute.
     */
    String tabTextColor = "#414141";

    private void loadTabColor(){

        String themeMode = App.component.clock().getDarkModeSetting();
        // Parsed as (setting empty AND system dark) OR setting equals "true". For example, "" on a
        // dark system gives DarkTheme, "true" always gives DarkTheme, and "false" always gives
        // LightTheme.
        int theme = themeMode.equals("") && App.component.clock().isSystemDarkMode(getActivity()) || themeMode.equals("true") ? R.style.DarkTheme : R.style.LightTheme;

        int[] textAttrs = new int[]{R.attr.text2pom};
        TypedArray ta = getActivity().getTheme().obtainStyledAttributes(theme, textAttrs);
        // The attribute's string must be a form that Color.parseColor accepts, because
        // configureTab parses it without a check.
        tabTextColor = ta.getString(0);
    }


    private void setupTabs() {

        String inactiveTabTextColor;
        String themeMode = App.component.clock().getDarkModeSetting();
        int theme = themeMode.equals("") && App.component.clock().isSystemDarkMode(getActivity()) || themeMode.equals("true") ? R.style.DarkTheme : R.style.LightTheme;

        int[] textAttrs = new int[]{R.attr.text2pom};
        TypedArray ta = getActivity().getTheme().obtainStyledAttributes(theme, textAttrs);
        // The same colour lookup is repeated here into a local, which the unselected-tab listener
        // below captures.
        inactiveTabTextColor = ta.getString(0);

        ArrayList<Fragment> fragList = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        fragList.add(new BillsFragment());
        fragList.add(new DepositsFragment());
        fragList.add(new CreditsFragment());
        titles.add(getString(R.string.rachunki));
        titles.add(getString(R.string.lokaty));
        titles.add(getString(R.string.kredyty));

        // The same cards condition appears again when pages are added and when tabs are
        // configured. All three checks must agree, or tab positions and pages fall out of step.
        if (App.component.app().getApiVersion() >= 7 && App.component.app().hasCards()) {
            fragList.add(new CardsFragment());
            titles.add(getString(R.string.karty));
        }

        // This is linked before setAdapter, so that TabLayout creates one tab per page when the
        // adapter is attached. After that, getTabAt in configureTab finds them.
        tabLayout.setupWithViewPager(viewPager);

        // Page titles are left empty because each tab's visible text comes from its custom view in
        // configureTab.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager(), 0);

        adapter.addFragment(new BillsFragment(), "");
        adapter.addFragment(new DepositsFragment(), "");
        adapter.addFragment(new CreditsFragment(), "");
        if (App.component.app().getApiVersion() >= 7 && App.component.app().hasCards()) {
            adapter.addFragment(new CardsFragment(), "");
        }

        // Scrolling mode lets all four tabs fit when the cards tab is present.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        viewPager.setAdapter(adapter);


        // Only tab 0 starts in the accent colour, which matches the pager's initial page 0.
        configureTab(0, getString(R.string.rachunki), true);
        configureTab(1, getString(R.string.lokaty), false);
        configureTab(2, getString(R.string.kredyty), false);
        if (App.component.app().getApiVersion() >= 7 && App.component.app().hasCards()) {
            configureTab(3, getString(R.string.karty), false);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                // Refresh the cards tab when it is selected
                if (position == 3) {
                    // When the data is already loaded nothing happens; the refresh runs only in
                    // the else branch.
                    if (App.component.app().isDataLoaded()) {

                    } else {
                        // The cast holds because position 3 exists only when CardsFragment was
                        // added as the fourth page.
                        cardsFragment = (CardsFragment) adapter.getItem(position);
                        if (cardsFragment.isAdded()) {
                            // Passes "-1" for getApiVersion() 13 and above, and an empty string
                            // below that.
                            if (App.component.app().getApiVersion() >= 13) {
                                cardsFragment.openCard("-1");
                            } else {
                                cardsFragment.openCard("");
                            }
                        }
                    }
                }
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab taps move the pager, and the pager, through setupWithViewPager, moves the
                // tab selection, so the two stay in step.
                viewPager.setCurrentItem(tab.getPosition());
                ((TextView)tab.getCustomView().findViewById(R.id.tab)).setTextColor(ThemeColors.getInstance().getAccentColor());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                ((TextView)tab.getCustomView().findViewById(R.id.tab)).setTextColor(Color.parseColor(inactiveTabTextColor));

            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


    }




}
