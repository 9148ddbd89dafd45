/*
 * Shows a menu fetched through the async service as swipeable tabs, switches between food and
 * drink categories, and collects picked items and special offers into a cart. Menu data flows from
 * refreshData through filterCategories into displayOnInterface, which rebuilds the pager with a
 * special offers tab first and one CategoryTabFragment per category. Clicks in those child tabs
 * and dialogs come back through the listener interfaces this class implements; they update the
 * shared cart, refresh the count badge and log analytics events. The cart, tutorial flag and
 * selected type are set by create, so the fragment should be made through it before onCreateView
 * runs; the host receives cart exports and language changes through FragmentEventListener.
 */
package ba.euroexpress.kutak.fragments.v2;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.activities.TutorialProvider;
import ba.euroexpress.kutak.annotations.Tutorial;
import ba.euroexpress.kutak.client.model.Category;
import ba.euroexpress.kutak.client.model.CategoryType;
import ba.euroexpress.kutak.client.model.Item;
import ba.euroexpress.kutak.client.model.menu.Menu;
import ba.euroexpress.kutak.client.model.reservation.Cart;
import ba.euroexpress.kutak.client.model.reservation.specials.SpecialOffer;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;
import ba.euroexpress.kutak.components.adapters.v2.CategoryListChoiceAdapter;
import ba.euroexpress.kutak.components.dialogs.v2.CartBrowseDialogFragment;
import ba.euroexpress.kutak.components.dialogs.v2.ItemPreviewDialogFragment;
import ba.euroexpress.kutak.components.dialogs.v2.SpecialOfferDialogFragment;
import ba.euroexpress.kutak.fragments.SpecialOfferBrowseFragment;
import ba.euroexpress.kutak.utils.LocaleManager;
import ba.euroexpress.kutak.utils.comparators.CategoryIndexComparator;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Acts as the listener for its own child tabs, item preview and special offer dialogs, and the
 * toolbar buttons, so every user action on this screen ends in one of its methods.
 */
public class CategoryBrowseFragmentV2 extends Fragment
        implements CategoryTabFragment.FragmentEventListener,
        ItemPreviewDialogFragment.FragmentEventListener, SpecialOfferBrowseFragment.OnSpecialOfferClickListener,
        SpecialOfferDialogFragment.FragmentEventListener, View.OnClickListener, TutorialProvider {

    /**
     * Value of selectedType when food categories are shown; it indexes nothing, it is compared in
     * the switch statements only.
     */
    private final static int DISPLAY_FOOD = 0;

    private final static int DISPLAY_DRINKS = 1;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final AsyncService service = ServiceFactory.createAsync();

    /**
     * Shared with every cart dialog opened here and handed to the host on export; it is replaced
     * by an empty cart in onCreateView if create left it null.
     */
    private Cart cart;

    private Toolbar toolbar;

    private ViewPager viewPager;

    private TabLayout tabs;

    private ProgressBar progressBar;

    private FragmentManager childFragmentManager;

    private FirebaseAnalytics analytics;

    private CategoryBrowseFragmentV2.FragmentEventListener fragmentEventListener;

    /**
     * Full sorted category list from the last menu load, kept unfiltered so that a food/drink
     * toggle can refilter it without fetching again; null until the first load finishes.
     */
    private List<Category> categories;

    private ImageButton languageButton;

    private ViewGroup cartButton;

    private Button typeSpinner;

    private TextView cartText;

    /**
     * Starts on food, so both the first tab build and the first spinner label use the food branch.
     */
    private int selectedType = DISPLAY_FOOD;

    /**
     * One-shot flag from create; showTutorial clears it so a later menu reload does not prompt
     * again.
     */
    private boolean showTutorial;


    /**
     * Fields are set directly rather than through arguments, so a fragment not built here starts
     * with a null cart and no tutorial.
     */
    public static CategoryBrowseFragmentV2 create(Cart cart, boolean tutorial) {
        CategoryBrowseFragmentV2 categoryBrowse = new CategoryBrowseFragmentV2();
        categoryBrowse.cart = cart;

        categoryBrowse.showTutorial = tutorial;

        return categoryBrowse;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflated = inflater.inflate(R.layout.fragment_category_browsev2, container, false);

        // Without a context the analytics instance, icons and drawables cannot be loaded, so the
        // bare layout is returned with no views wired up.
        if (getContext() == null) {
            return inflated;
        }

        analytics = FirebaseAnalytics.getInstance(getContext());

        childFragmentManager = getChildFragmentManager();

        toolbar = inflated.findViewById(R.id.component_category_toolbar);
        viewPager = inflated.findViewById(R.id.component_category_viewpager);
        tabs = inflated.findViewById(R.id.component_category_tabs);
        progressBar = inflated.findViewById(R.id.component_category_progress);

        typeSpinner = inflated.findViewById(R.id.component_category_type_spinner);

        languageButton = inflated.findViewById(R.id.component_category_language_button);
        languageButton.setOnClickListener(this);

        switchLanguageIcon();

        cartButton = inflated.findViewById(R.id.component_category_cart_button);
        cartButton.setOnClickListener(v -> openCart());

        typeSpinner.setOnClickListener(this);

        redrawSpinner(typeSpinner);

        // Needed before notifyDataSetChanged below, which reads the item count.
        if (cart == null) {
            cart = new Cart();
        }

        cartText = inflated.findViewById(R.id.component_category_cart_text);

        toolbar.setNavigationOnClickListener(v -> displayCategoryPicker());

        // Starts the menu fetch; until it resolves the tabs are not built, and the category picker
        // does nothing because categories is still null.
        refreshData();

        // Must come after cartText is looked up; it sets the badge from a cart that may already
        // hold items passed into create.
        notifyDataSetChanged();


        return inflated;
    }

    private void refreshData() {
        service.getMenu(new UIAsyncServiceAdapter<Menu>(getActivity()) {
            @Override
            public void onResolveUI(Menu menu) {

                // Sorts the menu's own list in place, so the categories field and every filtered
                // copy keep this order.
                Collections.sort(menu.getCategories(), new CategoryIndexComparator());

                categories = menu.getCategories();

                displayOnInterface(
                        filterCategories(categories, selectedType)
                );

                // The tutorial waits for the menu so that its highlighted views already hold data;
                // with showTutorial false it returns at once, and it is offered on the first load only.
                showTutorial();
            }
        });
    }

    // The button shows the flag of the language it switches to
    private void switchLanguageIcon() {
        // Only "hr" and "en" change the icon; any other locale leaves the layout's image in place.
        String locale = LocaleManager.getInstance().getLocale();

        switch (locale) {
            case "hr":
                languageButton.setImageResource(R.drawable.flag_english);
                break;
            case "en":
                languageButton.setImageResource(R.drawable.flag_serbia);
                break;
        }
    }

    /**
     * Labels the button with the type it switches to, not the one shown: with food selected it
     * reads "switch to drinks" with a bar icon.
     */
    private void redrawSpinner(Button spinner) {
        switch (selectedType) {
            case DISPLAY_FOOD:
                spinner.setText(R.string.switch_to_drinks);
                spinner.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        AppCompatResources.getDrawable(getContext(), R.drawable.ic_baseline_local_bar_24px), null);
                break;

            case DISPLAY_DRINKS:
                spinner.setText(R.string.switch_to_food);
                spinner.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        AppCompatResources.getDrawable(getContext(), R.drawable.ic_baseline_fastfood_24px_light), null);
        }

    }

    @Tutorial
    private void showTutorial() {
        if (!showTutorial) {
            return;
        }

        // Cleared before starting so that the reload triggered by a language switch returns early
        // above.
        showTutorial = false;

        CategoryBrowseFragmentV2Tutorial tutorial = new CategoryBrowseFragmentV2Tutorial();

        tutorial.start();
    }

    /**
     * The dialog gets the same cart object, so deletions made there only need the badge refreshed
     * here, not a copy written back.
     */
    private void openCart() {
        CartBrowseDialogFragment cartDisplay = CartBrowseDialogFragment.create(cart);
        cartDisplay.setFragmentEventListener(new CartBrowseDialogFragment.FragmentEventListener() {
            @Override
            public void onItemDelete(Object object) {
                notifyDataSetChanged();
            }

            @Override
            public void exportCart(Cart cart) {
                // Export goes to the host; with no listener set, the request is dropped.
                if (fragmentEventListener != null) {
                    fragmentEventListener.exportCart(cart);
                }
            }
        });
        cartDisplay.show(childFragmentManager, "TAG_CART");
    }


    /**
     * Hides the badge for an empty cart, e.g. a count of 0 gives GONE, while 3 shows "3".
     */
    private void notifyDataSetChanged() {
        int count = cart.itemCount();

        cartText.setVisibility(count == 0 ? View.GONE : View.VISIBLE);

        cartText.setText(Integer.toString(cart.itemCount()));
    }

    /**
     * Rebuilds the pager from scratch with a new adapter each call, so toggling type or reloading
     * the menu replaces every tab rather than updating existing ones.
     */
    private void displayOnInterface(List<Category> categories) {
        if (categories == null) {
            return;
        }

        // The menu callback can arrive after the fragment is detached; building child fragments
        // then would fail, so it returns.
        if (!isAdded()) {
            return;
        }

        // The pager is hidden while its adapter is swapped and shown again at the end.
        viewPager.setVisibility(View.GONE);

        tabs.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        ViewPagerAdapter adapter = new ViewPagerAdapter(childFragmentManager);

        SpecialOfferBrowseFragment specialOfferBrowseFragment = new SpecialOfferBrowseFragment();
        specialOfferBrowseFragment.setOnSpecialOfferClickListener(CategoryBrowseFragmentV2.this);

        // The special offers tab always takes position 0, so category tabs start at position 1;
        // selectCategoryTab relies on positions matching this list.
        adapter.addFragment(specialOfferBrowseFragment, getString(R.string.special_offers));

        for (Category category : categories) {
            CategoryTabFragment categoryTabFragment = CategoryTabFragment.create(category);
            categoryTabFragment.setFragmentEventListener(CategoryBrowseFragmentV2.this);
            // Tab title comes from the category, paired by index with the fragment in the
            // adapter's parallel lists.
            adapter.addFragment(categoryTabFragment, category.getTitle());
        }
        viewPager.setAdapter(adapter);

        // Tab labels are taken from the adapter's getPageTitle values.
        tabs.setupWithViewPager(viewPager);

        viewPager.setVisibility(View.VISIBLE);
    }

    public void setFragmentEventListener(FragmentEventListener fragmentEventListener) {
        this.fragmentEventListener = fragmentEventListener;
    }

    /**
     * Called by a category tab when an active item is tapped; opens a preview dialog whose
     * add-to-cart callback lands in onItemAddToCart.
     */
    @Override
    public void onCategoryItemClick(Item clicked) {
        logger.info(clicked.toString());

        ItemPreviewDialogFragment itemPreviewFragment =
                ItemPreviewDialogFragment.create(clicked);

        itemPreviewFragment.show(childFragmentManager, "ITEM_PREVIEW");

        itemPreviewFragment.setFragmentEventListener(this);

        Bundle bundle = new Bundle();

        // The item title is sent as both the analytics id and name.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, clicked.getTitle());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, clicked.getTitle());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item");

        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void onItemAddToCart(Item item) {
        // Adds the item to the shared cart; the badge is then refreshed from the new count.
        cart.add(item);

        notifyDataSetChanged();

        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item.getTitle());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item.getTitle());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item");

        // Cart additions are reported as wishlist events rather than purchases.
        analytics.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundle);
    }

    @Override
    public void onSpecialOfferAddToCart(SpecialOffer specialOffer) {
        cart.add(specialOffer);

        notifyDataSetChanged();

        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, specialOffer.getTitle());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, specialOffer.getTitle());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "specialoffer");

        analytics.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundle);
    }

    @Override
    public void onSpecialOfferClick(SpecialOffer specialOffer) {

        // Expired offers are ignored outright: no dialog opens and no analytics event is logged.
        if (specialOffer.isExpired()) {
            return;
        }

        SpecialOfferDialogFragment dialogFragment = SpecialOfferDialogFragment.create(specialOffer);
        dialogFragment.setFragmentEventListener(this);
        dialogFragment.show(childFragmentManager, "SO_DIALOG");

        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, specialOffer.getTitle());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, specialOffer.getTitle());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "specialoffer");

        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Lists only the categories of the currently selected type, so picking one always matches a
     * tab in the current pager.
     */
    private void displayCategoryPicker() {
        if (getContext() == null) {
            return;
        }


        // Before the menu has loaded there is nothing to pick, so no dialog appears.
        if (categories == null || categories.size() == 0) {
            return;
        }

        AlertDialog.Builder categoryPicker = new AlertDialog.Builder(getContext());

        ArrayAdapter<Category> adapter = new CategoryListChoiceAdapter(
                getContext(),
                android.R.layout.select_dialog_singlechoice
        );

        adapter.addAll(filterCategories(categories, this.selectedType));

        categoryPicker.setAdapter(
                adapter,
                (dialogInterface, i) -> {
                    // Selection code
                    dialogInterface.dismiss();

                    // Index i is the row in this adapter, which holds the filtered list, so the
                    // category is read back from the adapter rather than from the field.
                    selectCategoryTab(adapter.getItem(i));
                }
        );

        categoryPicker.create().show();
    }

    /**
     * Finds the tab whose category id equals the selected one and scrolls to it; with no pager or
     * adapter yet it returns before logging anything.
     */
    private void selectCategoryTab(Category selected) {
        if (viewPager == null) {
            return;
        }

        if (viewPager.getAdapter() == null) {
            return;
        }

        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, selected.getTitle());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, selected.getTitle());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "category");

        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // Positions in this list are pager positions, with the special offers fragment at 0, so
        // index i can be passed straight to setCurrentItem.
        List<Fragment> fragments =
                ((ViewPagerAdapter) viewPager.getAdapter()).getFragments();

        for (int i = 0; i < fragments.size(); i++) {
            Fragment frag = fragments.get(i);

            // Skips the special offers tab, which has no category.
            if (frag instanceof CategoryTabFragment) {
                if (((CategoryTabFragment) frag).getCategory().getId().equals(selected.getId())) {
                    viewPager.setCurrentItem(i, true);
                }
            }
        }
    }

    /**
     * Keeps categories of the given type plus every untyped one, in input order; e.g. FOOD, null,
     * DRINKS filtered for drinks gives null, DRINKS.
     */
    private List<Category> filterCategories(List<Category> categories, int displayType) {
        // Checks the field rather than the parameter: before the menu loads it returns an empty
        // list, so the pager is then built with the special offers tab alone.
        if (this.categories == null) {
            return new ArrayList<>();
        }

        List<Category> list = new ArrayList<>();

        for (Category c : categories) {
            // An untyped category is added here once; the switch below cannot add it again because
            // null matches neither type.
            if (c.getType() == null) {
                list.add(c);
            }

            switch (displayType) {
                case DISPLAY_FOOD:
                    if (c.getType() == CategoryType.FOOD) {
                        list.add(c);
                    }
                    break;

                case DISPLAY_DRINKS:
                    if (c.getType() == CategoryType.DRINKS) {
                        list.add(c);
                    }
                    break;
            }
        }

        return list;
    }

    @Override
    public void onClick(View v) {
        // Toggling flips between the two types and rebuilds the tabs from the cached list, with no
        // new fetch.
        if (v == typeSpinner) {
            selectedType = (selectedType == DISPLAY_FOOD) ? DISPLAY_DRINKS : DISPLAY_FOOD;

            displayOnInterface(filterCategories(categories, selectedType));

            redrawSpinner(typeSpinner);
        }

        if (v == languageButton) {
            switchLanguage();
        }
    }

    /**
     * Runs the walkthrough on demand without the yes/no prompt; the showcase library's single-use
     * key keeps it from showing more than once.
     */
    @Override
    public void startTutorial() {
        CategoryBrowseFragmentV2Tutorial manual = new CategoryBrowseFragmentV2Tutorial();
        manual.startOnce();
    }

    /**
     * Only "hr" and "en" toggle; each reloads the menu and updates the flag, while any other
     * locale changes nothing here but still notifies the host.
     */
    private void switchLanguage() {
        LocaleManager manager = LocaleManager.getInstance();

        String current = manager.getLocale();

        switch (current) {
            case "hr":
                manager.setLocale("en");
                refreshData();
                switchLanguageIcon();
                break;
            case "en":
                manager.setLocale("hr");
                refreshData();
                switchLanguageIcon();
                break;
            default:
        }

        if (fragmentEventListener != null) {
            fragmentEventListener.languageChanged();
        }
    }

    /**
     * Builds the showcase steps over the type button, the toolbar and the toolbar's first child,
     * in that order, either once by key or after asking the user.
     */
    @Tutorial
    private class CategoryBrowseFragmentV2Tutorial {

        private void startOnce() {
            MaterialShowcaseSequence displayManual = new MaterialShowcaseSequence(getActivity());

            // The library records this key as shown, so a second call to startOnce shows nothing.
            displayManual.singleUse("SEQUENCE_BROWSE_ONE");

            addSequences(displayManual);

            displayManual.start();
        }

        /**
         * Not cancelable, so the user must answer; only "yes" starts the sequence it was given.
         */
        private void showTutorialPrompt(MaterialShowcaseSequence showIfUserAnswers) {
            AlertDialog.Builder askUser = new AlertDialog.Builder(getActivity());

            askUser.setTitle(R.string.tutorial);
            askUser.setMessage(R.string.tutorial_prompt);

            askUser.setCancelable(false);

            askUser.setNegativeButton(R.string.no, (dialog, which) -> {
                dialog.dismiss();
            });

            askUser.setPositiveButton(R.string.yes, (dialog, which) -> {
                showIfUserAnswers.start();
            });

            askUser.create().show();
        }

        private void start() {
            ShowcaseConfig config = new ShowcaseConfig();
            // Sets a 500 millisecond delay between showcase steps.
            config.setDelay(500);

            MaterialShowcaseSequence tutorial = new MaterialShowcaseSequence(getActivity());
            tutorial.setConfig(config);

            addSequences(tutorial);

            showTutorialPrompt(tutorial);
        }

        private void addSequences(MaterialShowcaseSequence tutorial) {
            tutorial.addSequenceItem(
                    typeSpinner,
                    getString(R.string.food_drink_changer_tut),
                    getString(R.string.ok_ex)
            );

            tutorial.addSequenceItem(
                    toolbar,
                    getString(R.string.category_list_tab_tut),
                    getString(R.string.ok_ex)
            );

            // Highlights the toolbar's first child view, which depends on the toolbar's child
            // order.
            tutorial.addSequenceItem(
                    toolbar.getChildAt(0),
                    getString(R.string.category_list_tut),
                    getString(R.string.ok_ex)
            );
        }
    }

    /**
     * Keeps fragments and titles in two lists aligned by index; addFragment is the only writer, so
     * position n in both always belongs to the same tab.
     */
    private static class ViewPagerAdapter extends FragmentStatePagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Returns the live list, not a copy, so callers see exactly the pager's positions.
         */
        public List<Fragment> getFragments() {
            return this.fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titleList.get(position);
        }

        private void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);

            titleList.add(title);
        }
    }

    /**
     * Implemented by the host to receive the cart on export and to hear that the language changed.
     */
    public interface FragmentEventListener {

        void exportCart(Cart cart);

        void languageChanged();
    }
}
