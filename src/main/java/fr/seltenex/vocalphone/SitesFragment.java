/*
 * Lists the sites stored in the local SQLite database and lets the user add a site, delete the
 * selected one, or import a catalogue for it. initViews wires the view once recyclerView is bound,
 * and loadSites rebuilds the adapter from the database on each resume. getDirectories branches on
 * the selected site's type. An exchange site initializes the shared Exchange state and asks
 * MainActivity to show its workflow. Any other site fetches a directory list, shows it as a choice
 * dialog and passes the chosen entry to importCatalog. selectedSite is set by getDirectories and
 * read by importCatalog, so an import must follow a fetch.
 */
package fr.seltenex.vocalphone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.SiteDao;
import fr.seltenex.vocalphone.exceptions.ImportCatalogueHelperException;
import fr.seltenex.vocalphone.exceptions.MainRestServiceException;
import fr.seltenex.vocalphone.exceptions.RequestHelperException;
import fr.seltenex.vocalphone.helper.ImportCatalogueHelper;
import fr.seltenex.vocalphone.helper.LogHelper;
import fr.seltenex.vocalphone.helper.UiHelper;
import fr.seltenex.vocalphone.models.Site;
import fr.seltenex.vocalphone.services.MainRestService;
import fr.seltenex.vocalphone.utils.Exchange;
import fr.seltenex.vocalphone.utils.StdFrag;
import fr.seltenex.vocalphone.utils.Utils;

import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnSitesFragmentInteractionListener}
 * interface.
 */
public class SitesFragment extends StdFrag {

    /**
     * Must be bound before initViews or loadSites run; SitesFragment_ assigns it in onViewChanged
     * and clears it in onDestroyView.
     */
    protected RecyclerView recyclerView;

    /**
     * Captured on attach and cleared on detach; each adapter receives the value current when it is
     * built.
     */
    private OnSitesFragmentInteractionListener mListener;

    /**
     * Injected by SitesFragment_ during onCreate; while it is null, getDirectories only clears
     * Exchange and logs.
     */
    MainRestService mainRestService;

    /**
     * Injected in onCreate; used after a successful import to re-run checkIfUserCanPost.
     */
    MyApplication application;

    /**
     * Needs getView() and recyclerView to be non-null, so it runs from onViewChanged. It loads the
     * list at once instead of waiting for onResume.
     */
    void initViews() {

        getView().findViewById(R.id.fab_flash_site).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), SiteEditActivity.class);
                // The REQUEST_FLASH extra distinguishes this button from the plain add button
                // below, which starts the same activity without extras.
                intent.putExtra("REQUEST_FLASH", true);
                startActivity(intent);
            }
        });
        FloatingActionButton fabAdd = (FloatingActionButton) getView().findViewById(R.id.fab_site);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SiteEditActivity.class);
                startActivity(intent);
            }
        });

        // Set the adapter
        Context context = recyclerView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        loadSites();
    }

    /**
     * Set from Utils.getSelectedSite by the last getDirectories call; importCatalog sends it with
     * the chosen directory, so it stays null until a fetch has run.
     */
    private Site selectedSite = null;



    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SitesFragment() {
    }

    /**
     * The host must implement OnSitesFragmentInteractionListener or attaching throws. Under
     * MainActivity, the mere presence of a "site" argument starts a directory fetch; its value is
     * not read.
     */
    @Override
    protected void onAttachToContext(Context context) {

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
        if (context instanceof OnSitesFragmentInteractionListener) {
            mListener = (OnSitesFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSitesFragmentInteractionListener");
        }
        if (context instanceof MainActivity) {

            Bundle args = getArguments();
            if (args != null && args.containsKey("site")) {
                getDirectories();
            }
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_sites, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_import) {
            getDirectories();
            return true;
        } else if (id == R.id.menu_delete) {
            // The site-name placeholder in the confirmation text is filled with an empty string,
            // so the dialog shows a generic message.
            String message = String.format(getString(R.string.supprimer_site), "");
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.supprimer_ce_site)
                    .setMessage(message)
                    .setCancelable(true)
                    .setNegativeButton(R.string.annuler,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.cancel();
                                }
                            })
                    .setPositiveButton(R.string.supprimer,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    deleteSite();
                                    dialog.cancel();

                                }
                            }).create().show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes the site the DAO reports as selected, not a tapped row; if none is selected, nothing
     * is deleted but the list is still reloaded. Example: with two sites, deleting the selected
     * one leaves one row in a fresh adapter; with one site, the list becomes empty and the site
     * editor takes over.
     */
    private void deleteSite() {

        MySqliteHelper sqh = new MySqliteHelper(getActivity().getApplicationContext());

        SQLiteDatabase db = sqh.getWritableDatabase();
        SiteDao siteDao = new SiteDao(db);

        Site siteToDelete = siteDao.getSelectedSite();
        if (siteToDelete != null) {
            siteDao.delete(siteToDelete.getId());
        }
        // Read before the helper is closed; the adapter gets this in-memory list.
        List<Site> sites = siteDao.getAll();

        sqh.close();

        // With no sites left, the site editor starts with the FIRST flag and the current activity
        // finishes, so an empty list is never shown.
        if (sites.isEmpty()) {
            Intent intent = new Intent(getActivity(), SiteEditActivity.class);
            intent.putExtra("FIRST", true);
            startActivity(intent);

            getActivity().finish();
        } else {
            recyclerView.setAdapter(new SitesViewAdapter(sites, mListener));
        }

    }


    private ProgressDialog pdlg = null;

    /**
     * Cancels any dialog still open before creating a new one, so repeated calls leave a single
     * spinner; touching outside does not dismiss it.
     */
    public void showLoading() {


        if (pdlg != null) {
            pdlg.cancel();
        }
        pdlg = new ProgressDialog(getActivity());
        pdlg.setCanceledOnTouchOutside(false);
        pdlg.setMessage(getString(R.string.loading));
        pdlg.show();
    }

    /**
     * Does nothing when showLoading has never run.
     */
    public void closeLoading() {

        if (pdlg != null) {
            pdlg.cancel();
        }
    }

    /**
     * Under SitesFragment_ this runs on a background thread, and its loading, toast and dialog
     * calls are posted back to the UI thread. The result arrives either through the Exchange
     * listener or, for other site types, through showDirectories.
     */
    public void getDirectories() {

        selectedSite = Utils.getSelectedSite();

        if (selectedSite != null && mainRestService != null) {

            showLoading();

            if (selectedSite.getType().equals(Site.TYPE_EXCHANGE)) {

                Exchange.initInstance(selectedSite, new Exchange.OnInitializedListener() {
                    @Override
                    public void onResult(boolean result) {
                        closeLoading();

                        // Only a MainActivity host reacts to a successful init; other hosts just
                        // see the spinner close.
                        if (result) {
                            Activity activity = getActivity();
                            if (activity instanceof MainActivity) {
                                ((MainActivity) activity).setWorkflow();

                            }
                        } else if (isAdded()) {   // once detached, getString and the toast have no host
                            displayToast(getString(R.string.init_mail_box_error));
                        }
                    }
                });

            } else {

                // Clearing Exchange here stops an earlier exchange session from outliving a switch
                // to a non-exchange site.
                Exchange.clear();

                try {

                    // A blocking network call; closeLoading comes after it so the spinner stays up
                    // for the whole request.
                    List<String> directories = mainRestService.getDirectories(selectedSite);
                    closeLoading();
                    showDirectories(directories);

                } catch (MainRestServiceException e) {
                    LogHelper.exception(e);
                    displayToast(getActivity().getApplicationContext().getString(R.string.catalogImportErrorMessage));
                    closeLoading();
                } catch (RequestHelperException e) {
                    LogHelper.exception(e);
                    displayToast(getActivity().getApplicationContext().getString(R.string.catalogImportErrorMessage));
                    closeLoading();
                }
            }

        } else {
            // With no selected site or no service, any exchange state is dropped as well and only
            // a debug line is logged.
            Exchange.clear();
            Log.d("Site", "--->no selectedSite or  no mainRestService = " + mainRestService);
        }
    }

    public void displayToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    public void message(String message) {
        UiHelper.displayAlert(message, getActivity());
    }

    public void showDirectories(final List<String> directories) {

        // The chooser has an empty title; which is the tapped row's index into directories, so the
        // same list is captured for the callback.
        UiHelper.displayListChoice("", directories, getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                importCatalog(directories.get(which));
            }
        });
    }


    /**
     * Takes a directory name from showDirectories and uses selectedSite from the preceding
     * getDirectories. It imports the fetched catalogue, shows a completion alert and then
     * refreshes the posting permission.
     */
    public void importCatalog(String dir) {
        try {
            displayToast(getActivity().getApplicationContext().getString(R.string.catalogImportLoadingMessage));
            ImportCatalogueHelper.importCatalogue(mainRestService.getCatalogue(dir, selectedSite));
            message(getActivity().getApplicationContext().getString(R.string.catalogImportDoneMessage));
            application.checkIfUserCanPost();
        } catch (MainRestServiceException e) {
            LogHelper.exception(e);
            displayToast(getActivity().getApplicationContext().getString(R.string.catalogImportErrorMessage));
        } catch (ImportCatalogueHelperException e) {
            LogHelper.exception(e);
            displayToast(getActivity().getApplicationContext().getString(R.string.catalogImportErrorMessage));
        } catch (RequestHelperException e) {
            LogHelper.exception(e);
            displayToast(getActivity().getApplicationContext().getString(R.string.catalogImportErrorMessage));
        }

    }


    @Override
    public void onResume() {
        // Reloading before super.onResume makes sites added or changed in SiteEditActivity appear
        // when the user comes back.
        loadSites();
        super.onResume();
    }


    /**
     * Opens and closes its own helper on each call and replaces the adapter outright rather than
     * updating it.
     */
    private void loadSites() {
        MySqliteHelper sqh = new MySqliteHelper(getActivity().getApplicationContext());
        SQLiteDatabase db = sqh.getReadableDatabase();
        SiteDao siteDao = new SiteDao(db);
        List<Site> sites = siteDao.getAll();
        sqh.close();
        recyclerView.setAdapter(new SitesViewAdapter(sites, mListener));
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnSitesFragmentInteractionListener {
        /**
         * Called by SitesViewAdapter when a row is tapped, with that row's Site.
         */
        void onSitesFragmentInteraction(Site item);
    }
}
