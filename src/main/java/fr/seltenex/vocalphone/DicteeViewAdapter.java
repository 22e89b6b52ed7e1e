/*
 * Binds a list of dictations to the rows of a RecyclerView. Each row shows a priority icon, a
 * send-state icon, a title, the model and job status, a date and two durations. The adapter keeps
 * the list it was given and the fragment that owns it. A tap on a row goes back through that
 * fragment's listener. A tap on the status icon opens the parameter screen for a result that
 * MainActivity saves. A long press offers send or delete actions, which write through DicteeDao or
 * Utils and then ask the fragment to check for sends or to refresh. Rows are recycled, so each
 * bind sets every icon, text and listener again.
 */
package fr.seltenex.vocalphone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fr.seltenex.vocalphone.dao.DicteeDao;
import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.UserDao;
import fr.seltenex.vocalphone.helper.UiHelper;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.JobStates;
import fr.seltenex.vocalphone.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DicteeViewAdapter extends RecyclerView.Adapter<DicteeViewAdapter.ViewHolder> {

    /**
     * The list is held as given, not copied, so getItemCount and each bind read the caller's
     * current contents. Changes the caller makes show only once the adapter is notified.
     */
    private final List<Dictee> mValues;
    /**
     * Owning fragment. It supplies the activity for intents and dialogs, the string lookups, the
     * interaction listener and the upload marker checked on a row tap.
     */
    private final DicteeFragment mFrag;

    public DicteeViewAdapter(List<Dictee> items, DicteeFragment frag) {
        mValues = items;
        mFrag = frag;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView add the row itself while the row
        // still takes the parent's layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_dictee, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // The bound dictation is stored on the holder, so the listeners created below act on the
        // item this row shows at bind time.
        holder.mItem = mValues.get(position);

        final Context context = holder.mView.getContext();

        // Priority is matched against localized string resources. A value equal to neither the
        // high nor the low label gets the blank icon.
        if (holder.mItem.getPriorite().equals(context.getString(R.string.highPriority))) {
            holder.mPrioriteView.setImageResource(R.drawable.ic_attention_rouge);
        } else if (holder.mItem.getPriorite().equals(context.getString(R.string.lowPriority))) {
            holder.mPrioriteView.setImageResource(R.drawable.ic_attention_grey);
        } else {
            holder.mPrioriteView.setImageResource(R.drawable.ic_attention_blanc);
        }

        // Only DRAFT and TO_SEND have their own icon. SENT and every other send state fall through
        // to the document icon.
        if (holder.mItem.getEnvoi().equals(Dictee.DRAFT)) {
            holder.mStatutView.setImageResource(R.drawable.ic_a_traiter_blanc);
        } else if (holder.mItem.getEnvoi().equals(Dictee.TO_SEND)) {
            holder.mStatutView.setImageResource(R.drawable.ic_sent_blanc);
        } else {
            holder.mStatutView.setImageResource(R.drawable.ic_doc_blanc);
        }
        // While a send is in progress the status icon gets no click listener, so the dictation
        // cannot be opened for editing mid-upload.
        if (!holder.mItem.isEnvoiEnCours()) {
            holder.mStatutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //propose d'éditer

                    Intent myIntent = new Intent(mFrag.getActivity(), DicteeParamActivity_.class);
                    myIntent.putExtra("dictee", holder.mItem);
                    myIntent.putExtra("user", holder.mItem.getUser());

                    // Only a dictation already sent gets the mLock extra; all others are opened
                    // without it.
                    if (holder.mItem.getEnvoi().equals(Dictee.SENT)) {
                        myIntent.putExtra("mLock", true);
                    }
                    // Starting from the activity sends the result to MainActivity.onActivityResult,
                    // which saves the returned dictation.
                    mFrag.getActivity().startActivityForResult(myIntent, MainActivity.REQUEST_PARAM);
                }
            });
        } else {
            // A recycled row may still hold the listener of the dictation it showed before.
            holder.mStatutView.setOnClickListener(null);
        }

        String title = "";
        if (holder.mItem.getTitre() != null) {
            title = holder.mItem.getTitre();
        }

        // The title is built from the index and the title: with index "12" and title "Rapport" the
        // text is "12 / Rapport", with no title it is "12", and with no index it is the title
        // alone or empty.
        String indice = holder.mItem.getIndentValue();
        if (indice != null && !indice.isEmpty()) {
            if (!title.isEmpty()) {
                title = " / " + title;
            }
            title = indice + title;
        }
        holder.mTitreView.setText(title);

        if (holder.mItem.getIdUser() != null) {
            MySqliteHelper helper = MySqliteHelper.getInstance();
            SQLiteDatabase db = helper.getReadableDatabase();
            UserDao dao = new UserDao(db);
            dao.findById(holder.mItem.getIdUser());
            helper.close();
        }

        // Model and job status are joined with a slash, so model "A" and a status labelled "Done"
        // give "A/Done". An empty model gives the label alone, and a null status leaves the model
        // unchanged.
        String modeleStr = holder.mItem.getModel();
        JobStates status = holder.mItem.getStatus();
        if (status != null) {
            if (!modeleStr.isEmpty()) {
                modeleStr += "/";
            }
            modeleStr += status.toLabel(holder.mModelView.getContext());
        }



        holder.mModelView.setText(modeleStr);


        // Display date of Dicte
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRENCH);

        // getDateHeure is read as epoch milliseconds and formatted in the device's default time
        // zone.
        Date date = new Date(mValues.get(position).getDateHeure().longValue());
        String dateStr = dateFormat.format(date);
        holder.mDateView.setText(dateStr);

        // Display duration of Dictee
        Integer dureeDic = holder.mItem.getDureeDictee() == null ? 0 : holder.mItem.getDureeDictee();
        Integer dureeIns = holder.mItem.getDureeInstruction() == null ? 0 : holder.mItem.getDureeInstruction();

        String dureesStr = String.format(Locale.FRENCH,"DIC : %02d:%02d INS : %02d:%02d",
                dureeDic / 60,
                dureeDic % 60,
                dureeIns / 60,
                dureeIns % 60);

        holder.mTimesView.setText(dureesStr);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mFrag) {
                    if(mFrag.getListener() != null) {
                        // Tapping the row whose dictation is being uploaded only shows a warning
                        // instead of opening it.
                        if (mFrag.dicteeUploading == holder.mItem.getId()) {
                            Toast.makeText(v.getContext(), R.string.dictee_uploading_warn, Toast.LENGTH_SHORT).show();
                        } else {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.
                            mFrag.getListener().onDicteeFragmentInteraction(holder.mItem);
                        }
                    }
                }
            }
        });
        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> items = new ArrayList<>();
                // The send entry is added only when the dictation has a recorded length. The
                // dialog therefore has either three entries (send, delete, cancel) or two (delete,
                // cancel), and the index tests below depend on this order.
                if(!dureeDic.equals(0)) {
                    items.add(mFrag.getString(R.string.send_dictee));
                }

                items.add(mFrag.getString(R.string.cancel_dictee));
                items.add(mFrag.getString(android.R.string.cancel));

                UiHelper.displayListChoice(holder.mItem.getTitre(), items, mFrag.getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each index's meaning follows the same dureeDic test: with a recording, 0
                        // sends and 1 deletes; without one, 0 deletes. The last index, cancel,
                        // matches neither branch and only dismisses.
                        if (which == 0 && !dureeDic.equals(0)) { // send
                            // A dictation with no user is never marked for sending; an alert is
                            // shown instead.
                            if (holder.mItem.getIdUser() == null) {
                                UiHelper.displayAlert(mFrag.getString(R.string.send_failed_no_user), mFrag.getActivity());

                            } else {
                                // The new state is written through DicteeDao, and the helper is
                                // closed, before the fragment is asked to check for dictations to
                                // send.
                                holder.mItem.setEnvoi(Dictee.TO_SEND);
                                MySqliteHelper helper = MySqliteHelper.getInstance();
                                SQLiteDatabase db = helper.getWritableDatabase();
                                DicteeDao dicteeDao = new DicteeDao(db);
                                dicteeDao.update(holder.mItem);
                                helper.close();
                                mFrag.checkDicteeToSend();
                            }
                        } else if ((which == 1 && !dureeDic.equals(0)) ||
                                (which == 0 && dureeDic.equals(0))) { // delete
                            // After the deletion the fragment reloads its list, because this
                            // adapter does not remove the item itself.
                            Utils.deleteDicte(holder.mItem);
                            mFrag.refresh();
                        }
                        dialog.dismiss();
                    }
                });

                 // Returning true consumes the long press, so the ordinary click listener does not
                 // also fire.
                 return true;
            }

        });

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up the row's child views once per inflated row, so a bind does not repeat
     * findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView mPrioriteView;
        final TextView mTitreView;
        final TextView mModelView;
        final TextView mDateView;
        final TextView mTimesView;
        final ImageView mStatutView;

        Dictee mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mPrioriteView = (ImageView) view.findViewById(R.id.dictee_priorite);
            mTitreView = (TextView) view.findViewById(R.id.dictee_titre);
            mModelView = (TextView) view.findViewById(R.id.dictee_model);
            mDateView = (TextView) view.findViewById(R.id.dictee_date);
            mTimesView = (TextView) view.findViewById(R.id.dictee_temps);
            mStatutView = (ImageView) view.findViewById(R.id.dictee_statut);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitreView.getText() + "'";
        }
    }
}
