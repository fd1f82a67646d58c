/*
 * Runs the main screen, where a tab bar swaps fragments into the main content frame, a search box
 * lists matching groups and POIs from the local database, and a side menu slides in and out.
 * build_main_farg is the only place a tab index becomes a fragment. It is called once from
 * onCreate and then by the tab listener. It shares prevTabIndex and currentFrag across calls so
 * that it can restore the previous tab when unsaved account edits block the switch, or when the
 * middle tab opens an activity instead. Request code 159 links the language menu item to
 * onActivityResult.
 */
package pt.cytafen.waterpoints.acts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.acts.auth.PasswdEditActivity;
import pt.cytafen.waterpoints.acts.pois.AddPointActivity;
import pt.cytafen.waterpoints.acts.pois.POIDetailsActivity;
import pt.cytafen.waterpoints.acts.pois.POIsForGroupActivity;
import pt.cytafen.waterpoints.adapters.SearchResultsAdapter;
import pt.cytafen.waterpoints.frags.DialogFragConfirm;
import pt.cytafen.waterpoints.frags.home.ExploreFrag;
import pt.cytafen.waterpoints.frags.home.FavortiesFrag;
import pt.cytafen.waterpoints.frags.home.MapFrag;
import pt.cytafen.waterpoints.frags.home.MyAccountFrag;
import pt.cytafen.waterpoints.sqlite.GeoLocalDB;
import pt.cytafen.waterpoints.utils.FWSession;

public class HomeActivity extends AppCompatActivity {

    public static final String EXTRA_OPENTAB = "extra_tab";
    /**
     * Index of the last tab whose content was shown, defaulting to the explore tab. Programmatic
     * reselection goes back to this tab.
     */
    private int prevTabIndex = 0;

    /**
     * Created lazily on the first non-empty search query, then reused for later queries.
     */
    private GeoLocalDB _db;
    private SearchView _sv_search;
    private RecyclerView _rv_searchresults;
    private TabLayout _tablayout;
    private View _rl_menucontent;
    private Animation _showMenu;
    private Animation _hideMenu;

    private Fragment currentFrag;
    /**
     * Held in a field so that code can detach it around programmatic tab.select() calls, which
     * would otherwise re-enter build_main_farg.
     */
    private final TabLayout.OnTabSelectedListener _tabSelList = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            build_main_farg(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        _showMenu = AnimationUtils.loadAnimation(this, R.anim.right_swipe_right2left);
        _hideMenu = AnimationUtils.loadAnimation(this, R.anim.right_swipe_left2right);

        _sv_search = findViewById(R.id.sv_search);
        _rv_searchresults = findViewById(R.id.rv_searchresults);
        _rl_menucontent = findViewById(R.id.rl_menucontent);
        _rv_searchresults.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        _showMenu.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible at the start so the slide-in is seen. The hide animation below sets
                // INVISIBLE at its own start.
                _rl_menucontent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _rl_menucontent.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        _hideMenu.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                _rl_menucontent.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _rl_menucontent.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        findViewById(R.id.ib_menu).setOnClickListener(view -> _rl_menucontent.startAnimation(_showMenu));
        findViewById(R.id.ib_hidemenu).setOnClickListener(view -> _rl_menucontent.startAnimation(_hideMenu));

        _tablayout = findViewById(R.id.tbl_mainmenu);
        // The tab to open comes from the intent and defaults to 0 (explore). An index with no tab
        // makes getTabAt return null, so no tab is selected, but build_main_farg still runs with
        // that index.
        int tabi = getIntent().getIntExtra(EXTRA_OPENTAB, 0);
        TabLayout.Tab tab = _tablayout.getTabAt(tabi);
        // The listener is attached only at the end of onCreate, so this select does not build a
        // fragment. The explicit call below does, which avoids building twice.
        if (tab != null)
            tab.select();
        build_main_farg(tabi);


        _sv_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView. Results are driven only by
                // text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query hides the result list and skips the database. Any other text runs
                // both searches again and installs a new adapter on every change.
                if (newText.equals("")) {
                    _rv_searchresults.setVisibility(View.GONE);
                    return true;
                }

                if (_db == null)
                    _db = new GeoLocalDB(getApplicationContext(), 1);

                _rv_searchresults.setVisibility(View.VISIBLE);
                _rv_searchresults.setAdapter(new SearchResultsAdapter(
                        getApplicationContext(),
                        _db.searchGroups(newText),
                        _db.searchPois(newText),
                        (type, id) -> {
                            // type 2 is a single POI, anything else is a group
                            if (type == SearchResultsAdapter.TYPE_POI) {
                                startActivity(new Intent(getApplicationContext(),
                                        POIDetailsActivity.class)
                                        .putExtra("extra_id", id));
                            } else {
                                startActivity(new Intent(getApplicationContext(),
                                        POIsForGroupActivity.class)
                                        .putExtra("extra_id", id));
                            }
                        }));
                return true;
            }
        });

        _tablayout.addOnTabSelectedListener(_tabSelList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null session token means no user is logged in, so logout and password change are
        // hidden. This check runs on every resume, so it follows logins and logouts made in other
        // screens.
        if (FWSession.getToken(this) == null) {
            findViewById(R.id.bt_logout).setVisibility(View.INVISIBLE);
            findViewById(R.id.menubtn_passwd).setVisibility(View.GONE);
        } else {
            findViewById(R.id.bt_logout).setVisibility(View.VISIBLE);
            findViewById(R.id.menubtn_passwd).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 159 is the code used when opening SelectLangActivity. After a language is chosen, the
        // app restarts at StartActivity, which syncs data again, and this screen is closed.
        if (requestCode == 159 && resultCode == RESULT_OK) {
            startActivity(new Intent(getApplicationContext(), StartActivity.class));
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void build_main_farg(int tabi) {
        // Any tab change clears the query and hides the results.
        _rv_searchresults.setVisibility(View.GONE);
        _sv_search.setQuery("", false);
        // If the account tab has unsaved edits, the previous tab is reselected silently, a confirm
        // dialog is shown, and the method returns without replacing the fragment. For example,
        // with edits on tab 4 and a tap on tab 1, tab 4 stays selected. Answering no discards the
        // edits and selects tab 1, which re-enters this method through the listener.
        if (currentFrag instanceof MyAccountFrag) {
            MyAccountFrag f = (MyAccountFrag) currentFrag;
            if (f.hasChanges()) {
                TabLayout.Tab tab = _tablayout.getTabAt(prevTabIndex);
                if (tab != null) {
                    _tablayout.removeOnTabSelectedListener(_tabSelList);
                    tab.select();
                    _tablayout.addOnTabSelectedListener(_tabSelList);
                }
                //ask for save account changes
                int targetTab = tabi;
                DialogFragConfirm f2 = DialogFragConfirm.newInstance();
                // On confirm, the changes are saved and the account tab stays selected. Only the
                // reject path moves on to the requested tab.
                f2.setOnConfirmListenner((confirm, value) -> {
                    if (confirm) {
                        f.saveChanges();
                    } else {
                        f.discargChanges();
                        TabLayout.Tab tab2 = _tablayout.getTabAt(targetTab);
                        if (tab2 != null)
                            tab2.select();
                    }
                });
                f2.setTitle(getString(R.string.generic_save_changes));
                f2.setMessage(getString(R.string.account_savechanges));
                f2.show(getSupportFragmentManager(), getClass().getName());
                return;
            }
        }

        // An index outside 0–4 leaves currentFrag null, so nothing is committed, yet prevTabIndex
        // still takes that index.
        currentFrag = null;
        switch (tabi) {
            case 0://explore
                _sv_search.setVisibility(View.VISIBLE);
                currentFrag = new ExploreFrag();
                break;
            case 1://map
                _sv_search.setVisibility(View.VISIBLE);
                currentFrag = new MapFrag();
                break;
            case 2://add poi
                startActivity(new Intent(this, AddPointActivity.class));

                //sets state to the last tab opened (avoid to be stuck in the middle one)
                TabLayout.Tab tab = _tablayout.getTabAt(prevTabIndex);
                // prevTabIndex is kept so tab 2 is never recorded. The previous tab's fragment
                // remains on screen and stays current, so its unsaved changes are still checked.
                tabi = prevTabIndex;
                // The fragment already in the content frame becomes current again, so the replace
                // below re-commits that same instance.
                currentFrag = getSupportFragmentManager().findFragmentById(R.id.fl_maincontent);
                if (tab != null) {
                    //call method to correct behavior (unfocus the tab on the center)
                    _tablayout.removeOnTabSelectedListener(_tabSelList);
                    tab.select();
                    _tablayout.addOnTabSelectedListener(_tabSelList);
                }
                break;
            case 3://favorites
                _sv_search.setVisibility(View.VISIBLE);
                currentFrag = new FavortiesFrag();
                break;
            case 4://my account
                // INVISIBLE keeps the search box's space in the layout, unlike GONE.
                _sv_search.setVisibility(View.INVISIBLE);
                currentFrag = new MyAccountFrag();
                break;
        }
        prevTabIndex = tabi;
        if (currentFrag != null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_maincontent, currentFrag)
                    .commit();
    }


    /**
     * Dispatches on the clicked view's id. Ids that match no branch are ignored.
     */
    public void onMenuItemClick(View view) {
        int id = view.getId();
        if (id == R.id.menubtn_about) {
            startActivity(new Intent(this, AboutActivity.class));

        } else if (id == R.id.menubtn_lang) {
            // The result comes back to onActivityResult under request code 159.
            startActivityForResult(new Intent(this, SelectLangActivity.class), 159);

        } else if (id == R.id.menubtn_passwd) {
            startActivity(new Intent(this, PasswdEditActivity.class));

        } else if (id == R.id.bt_logout) {
            // Logout clears the stored token and restarts at StartActivity, which decides where to
            // go from the remaining flags.
            FWSession.setToken(this, null, -1L);
            startActivity(new Intent(this, StartActivity.class));
            finish();
        }
    }

}
