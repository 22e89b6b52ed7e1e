/*
 * Shows a fragment with a two-tab pager of dictations: the outbox and the sent ones. It uploads
 * pending dictations one after another. Each resume rebuilds the list, clears the upload-failure
 * record, cleans old dictations, starts the send chain and prepares an Exchange session when the
 * selected site uses Exchange. checkDicteeToSend picks the first TO_SEND dictation with no failure
 * in the last ten minutes, and sendByWS uploads it. afterUpload rebuilds the list and calls
 * checkDicteeToSend again, so the chain continues until nothing is left to send. A static weak
 * reference to the last resumed instance lets onNotification refresh the list from outside.
 */
package fr.seltenex.vocalphone;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import fr.seltenex.vocalphone.dao.DicteeDao;
import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.SiteDao;
import fr.seltenex.vocalphone.dao.UserDao;
import fr.seltenex.vocalphone.exceptions.MainRestServiceException;
import fr.seltenex.vocalphone.exceptions.RequestHelperException;
import fr.seltenex.vocalphone.helper.LogHelper;
import fr.seltenex.vocalphone.helper.UiHelper;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.Site;
import fr.seltenex.vocalphone.models.User;
import fr.seltenex.vocalphone.services.MailService;
import fr.seltenex.vocalphone.services.MainRestService;
import fr.seltenex.vocalphone.utils.Exchange;
import fr.seltenex.vocalphone.utils.StdFrag;
import fr.seltenex.vocalphone.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Fragment listing the dictations to send and the sent ones, and uploading
 * pending dictations.
 * Activities that contain this fragment must implement the
 * {@link DicteeFragment.OnDicteeFragmentInteractionListener} interface.
 */
public class DicteeFragment extends StdFrag {

    /**
     * Set in onAttachToContext and cleared in onDetach, so getListener returns null once the
     * fragment is detached.
     */
    private OnDicteeFragmentInteractionListener mListener;

    /**
     * Used by sendByWS to emit each dictation together with its site and user.
     */
    MainRestService mainRestService;
    MailService mailService;

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnDicteeFragmentInteractionListener {
        void onDicteeFragmentInteraction(Dictee dictee);
    }

    @Override
    protected void onAttachToContext(Context context) {
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException instead of failing later on use.
        if (context instanceof DicteeFragment.OnDicteeFragmentInteractionListener) {
            mListener = (DicteeFragment.OnDicteeFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnDicteeFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    OnDicteeFragmentInteractionListener getListener(){
        return mListener;
    }

    protected ViewPager pager;
    protected Button tabBoiteEnvoi;
    protected Button tabDicteesEnvoyees;
    /**
     * Holds the id of the dictation being uploaded; -1 means no upload is running. It is set in
     * checkDicteeToSend and reset in afterUpload.
     */
    protected int dicteeUploading =-1;
    /**
     * 0 for the outbox tab, 1 for the sent tab. refresh uses it to restore the page, because a new
     * adapter starts on page 0.
     */
    private int tabNum = 0;
    /**
     * Weak so the static field does not keep a destroyed fragment alive; onNotification checks for
     * a collected referent.
     */
    private static WeakReference<DicteeFragment> instance = null;
    @Override
    public void onResume() {
        refresh();
        super.onResume();
        // Clearing the failure times on each resume makes every pending dictation eligible again
        // right away, without waiting out the ten-minute delay.
        lastUploadFailed.clear();
        // clean all old dictation
        ((MyApplication)getActivity().getApplication()).cleanAllOldDictation();
        // Starts the upload chain; the instance reference is only stored after this call returns.
        checkDicteeToSend();
        instance= new WeakReference<DicteeFragment>(this);
        Site site=getSelectedSite();
        // For Exchange sites the shared Exchange instance is created if absent, or reopened with
        // the author's login otherwise. Any exception is printed and ignored so the resume still
        // completes.
        if(site != null && site.getType().equals(Site.TYPE_EXCHANGE)){
            try {
                Exchange ex = Exchange.getInstance();
                if(ex == null){
                    Exchange.initInstance(site,null);
                }else{
                    ex.openIfNeeded(site.getLoginAuthor());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void refresh(){
        // pager stays null until it is assigned before initViews, so a refresh that comes earlier
        // is a no-op.
        if (pager == null)
            return;
        // A fresh adapter rereads the dictations, which is how the tabs pick up status changes.
        pager.setAdapter(new DicteePagerAdapter(this));

        if (tabNum > 0)
            pager.setCurrentItem(tabNum);
    }

    protected boolean checkDicteeToSend(){
        MySqliteHelper database = MySqliteHelper.getInstance();

        SQLiteDatabase bdd = database.getWritableDatabase();
        DicteeDao dicteeDao = new DicteeDao(bdd);
        List<Dictee> dicteeList = dicteeDao.getDicteesWithEnvoi(Dictee.TO_SEND);

        database.close();

        // skip dictations whose upload failed less than 10 minutes ago
        for (int i = 0; i < dicteeList.size(); i++) {
            int dicteeIndex = lastUploadFailed.indexOfKey(dicteeList.get(i).getId());
            // A failure recorded at elapsedRealtime 1,000,000 ms keeps the dictation skipped until
            // 1,600,000 ms. elapsedRealtime counts from boot, so clock changes do not affect the
            // delay.
            if (dicteeIndex >= 0 && (lastUploadFailed.valueAt(dicteeIndex) + 10*60*1000) > SystemClock.elapsedRealtime()) {
                dicteeList.remove(i);
                // Stepping back rechecks index i, which now holds the element that moved into the
                // removed slot.
                i--;
            }
        }

        if (!dicteeList.isEmpty()) {
            // Only the first candidate is sent here; the rest follow one by one through
            // afterUpload, which calls this method again.
            Dictee dictee = dicteeList.get(0);

            // With no user, the dictation is set back to DRAFT so it leaves the TO_SEND query. The
            // method still returns true although nothing was uploaded, and the chain stops here.
            if(dictee.getIdUser() == null || getUser(dictee) == null){ // unregistered account or user has been deleted
                UiHelper.displayAlert(getString(R.string.send_failed_no_user), getActivity());
                dictee.setEnvoi(Dictee.DRAFT);
                updateDictation(dictee);
                pager.setAdapter(new DicteePagerAdapter(this));
                return true;
            }
            dicteeUploading= dictee.getId();
            Site site= getSelectedSite();
            sendByWS(dictee,site);
            return true;
        }
        return false;
    }

    protected void sendByWS(final Dictee dictee, Site pSite) {
        // The in-progress flag is stored before the upload, so the database shows it while
        // emettreDictee runs.
        dictee.setEnvoiEnCours(true);
        updateDictation(dictee);
        try {
            mainRestService.emettreDictee(dictee, pSite, getUser(dictee));
            // Reached only if emettreDictee returns without throwing; on either exception the
            // status stays as it was.
            dictee.setEnvoi(Dictee.SENT);
            displayToast(getActivity().getApplicationContext().getString(R.string.sendDictation));
        } catch (MainRestServiceException e) {
            LogHelper.exception(e);
            displayToast(getActivity().getApplicationContext().getString(R.string.errorSendDictation));
        } catch (RequestHelperException e) {
            LogHelper.exception(e);
            if (getActivity() != null) {
                displayToast(getActivity().getApplicationContext().getString(R.string.errorSendDictation));
            }
        }
        // The flag is cleared and saved whatever the outcome, whether the upload succeeded or one
        // of the exceptions was caught.
        dictee.setEnvoiEnCours(false);
        updateDictation(dictee);

        // valide is true only when the status is SENT. It is set to SENT only if emettreDictee
        // returned without throwing.
        boolean valide = dictee.getEnvoi().equals(Dictee.SENT);
        if (!valide) {
            // The failure time feeds the ten-minute skip in checkDicteeToSend. The thread then
            // pauses two seconds before the next dictation is tried.
            lastUploadFailed.put(dictee.getId(), SystemClock.elapsedRealtime() );
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // If the fragment was detached during the upload, the chain stops here; the remaining
        // dictations are tried on the next resume.
        if (getActivity() == null) {
            return;
        }

        afterUpload(valide);
    }

    /**
     * valide is not used: success and failure both refresh the list and try the next dictation.
     * Because a failed one is now skipped, the chain ends once every remaining dictation has
     * failed recently.
     */
    protected void afterUpload(boolean valide) {
        pager.setAdapter(new DicteePagerAdapter(this));
        dicteeUploading = -1;
        checkDicteeToSend();
    }

    /**
     * Saves every field of the dictation through DicteeDao and closes the helper afterwards, as
     * the other database helpers in this class do.
     */
    public void updateDictation(Dictee dictee){
        MySqliteHelper database = MySqliteHelper.getInstance();

        SQLiteDatabase bdd = database.getReadableDatabase();
        DicteeDao dicteeDao = new DicteeDao(bdd);
        dicteeDao.update(dictee);

        database.close();
    }

    /**
     * checkDicteeToSend treats a null result as a user that no longer exists.
     */
    private User getUser(Dictee dictee){
        MySqliteHelper database = MySqliteHelper.getInstance();

        SQLiteDatabase bdd = database.getReadableDatabase();
        UserDao userDao = new UserDao(bdd);
        User user = userDao.findById(dictee.getIdUser());

        database.close();

        return user;
    }

    /**
     * Toasts are dropped while detached, because getActivity is then null.
     */
    public void displayToast(String pString) {
        if (getActivity() == null) {
            return;
        }
        Toast.makeText(getActivity(), pString, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the site stored as selected, which may be null; onResume checks for null before
     * reading its type.
     */
    private Site getSelectedSite(){
        MySqliteHelper database = MySqliteHelper.getInstance();

        SQLiteDatabase bdd= database.getReadableDatabase();
        SiteDao siteDao = new SiteDao(bdd);
        Site s = siteDao.getSelectedSite();
        database.close();
        return s;
    }

    /**
     * Needs the view created and pager, tabBoiteEnvoi and tabDicteesEnvoyees assigned first,
     * otherwise getView or the field calls fail.
     */
    void initViews() {
        FloatingActionButton fab = (FloatingActionButton) getView().findViewById(R.id.fab_dictee);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity activity = (MainActivity) getActivity();
                // Without write permission, the button asks for it instead of starting a
                // dictation; the user must tap again after granting.
                if (!activity.isWriteAccepted()) {
                    Utils.requestPerm(activity);
                } else {
                    activity.startDictee();
                }
            }
        });

        DicteePagerAdapter dicteePagerAdapter = new DicteePagerAdapter(this);
        pager.setAdapter(dicteePagerAdapter);

        tabBoiteEnvoi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Changing the page also fires onPageSelected, which applies the same styling
                // again. That does no harm because the setters only set fixed values.
                pager.setCurrentItem(0);
                setBoiteEnvoi();
            }
        });
        tabDicteesEnvoyees.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pager.setCurrentItem(1);
                setDicteesEnvoyees();
            }
        });
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0)
                    setBoiteEnvoi();
                else if (position == 1)
                    setDicteesEnvoyees();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void setBoiteEnvoi() {
        // Storing the tab lets refresh return to it after the adapter is replaced.
        tabNum = 0;
        tabBoiteEnvoi.setBackgroundResource(R.drawable.tab_selected);
        tabDicteesEnvoyees.setBackgroundResource(R.drawable.tab);
        tabBoiteEnvoi.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
        tabDicteesEnvoyees.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGrey2));
    }

    public void setDicteesEnvoyees() {
        tabNum=1;
        tabBoiteEnvoi.setBackgroundResource(R.drawable.tab);
        tabDicteesEnvoyees.setBackgroundResource(R.drawable.tab_selected);
        tabBoiteEnvoi.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGrey2));
        tabDicteesEnvoyees.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
    }

    /**
     * Maps a dictation id to the elapsedRealtime, in ms, of its last failed upload. It is filled
     * by sendByWS, read by checkDicteeToSend and cleared on each resume.
     */
    private SparseArray<Long> lastUploadFailed = new SparseArray<>();

    /**
     * Does nothing when no fragment has been resumed yet or the referenced one has been collected.
     */
    public static void onNotification(){
        // Static so code without a fragment reference can trigger a refresh of the visible list.
        DicteeFragment df= instance == null ? null : instance.get();
        if (df!= null)
            df.refresh();
    }

}
