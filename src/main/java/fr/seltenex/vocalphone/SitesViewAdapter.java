/*
 * Shows each Site as a row with its name, a default checkbox and a lock marker for hidden sites,
 * and forwards row taps to the listener. Checking a row's box saves that site as selected through
 * SiteDao. It then updates the selected flags in the held list so that only that row stays
 * checked. The list passed in is changed in place.
 */
package fr.seltenex.vocalphone;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.SiteDao;
import fr.seltenex.vocalphone.models.Site;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Site} and makes a call to the
 * specified {@link SitesFragment.OnSitesFragmentInteractionListener}.
 */
public class SitesViewAdapter extends RecyclerView.Adapter<SitesViewAdapter.ViewHolder> {

    private final List<Site> mValues;
    private final SitesFragment.OnSitesFragmentInteractionListener mListener;

    SitesViewAdapter(List<Site> items, SitesFragment.OnSitesFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_site, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mParDefaut.setChecked(mValues.get(position).getSelected());
        holder.mContentView.setText(mValues.get(position).getName());

        // The checkbox's parent in fragment_site must be a LinearLayout; its background marks
        // hidden rows apart from normal ones.
        LinearLayout parent = (LinearLayout) holder.mParDefaut.getParent();
        if (holder.mItem.isHidden()) {
            holder.mLock.setVisibility(View.VISIBLE);
            parent.setBackgroundResource(R.color.lightGrey);
        } else {
            holder.mLock.setVisibility(View.GONE);
            parent.setBackgroundResource(R.drawable.ripple_item);
        }


        // The listener may be null, and taps then do nothing.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onSitesFragmentInteraction(holder.mItem);
                }
            }
        });

        // The handler reads holder.mItem when the event fires, so it acts on whichever site is
        // bound to the holder at that moment.
        holder.mParDefaut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    MySqliteHelper sqh = new MySqliteHelper(holder.mView.getContext().getApplicationContext());

                    SQLiteDatabase db = sqh.getWritableDatabase();
                    SiteDao siteDao = new SiteDao(db);


                    // Written to the database before the in-memory flags change.
                    siteDao.selectSite(holder.mItem);


                    sqh.close();

                    // Ids are compared with equals. Example: with ids 1, 2 and 3 and row 2
                    // checked, only the site with id 2 ends up selected.
                    for (int i = 0; i < mValues.size(); i++) {
                        if (mValues.get(i).getId().equals(holder.mItem.getId())) {
                            mValues.get(i).setSelected(true);
                        } else {
                            mValues.get(i).setSelected(false);
                        }
                    }

                    // Posting delays the refresh until this checkbox callback returns, so rows are
                    // not rebuilt from inside it.
                    holder.mView.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });

                } else {
                    // Unchecking the selected site checks it again, so the default can move only
                    // by checking another row.
                    if (holder.mItem.getSelected()) {
                        holder.mParDefaut.setChecked(true);
                    }
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        final View mView;
        final TextView mContentView;
        final CheckBox mParDefaut;
        /**
         * Not final because every bind assigns it again.
         */
        Site mItem;
        final View mLock;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mParDefaut = (CheckBox) view.findViewById(R.id.par_defaut);
            mContentView = (TextView) view.findViewById(R.id.content);

            mLock = view.findViewById(R.id.lock);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
