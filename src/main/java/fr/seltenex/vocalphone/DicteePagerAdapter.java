/*
 * PagerAdapter with exactly two pages of dictations for a DicteeFragment: page 0 lists the outbox
 * and page 1 the dictations marked SENT. Each page is inflated, filled from SQLite through
 * DicteeDao, given a vertical RecyclerView backed by DicteeViewAdapter, and added to the
 * container. The page view itself serves as the key matched in isViewFromObject.
 */
package fr.seltenex.vocalphone;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.seltenex.vocalphone.dao.DicteeDao;
import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.models.Dictee;

import java.util.List;

public class DicteePagerAdapter extends PagerAdapter {

    private DicteeFragment mFrag;

    public DicteePagerAdapter(DicteeFragment frag) {
        mFrag = frag;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(mFrag.getActivity()).inflate(R.layout.dictees_list, container, false);
        MySqliteHelper helper = MySqliteHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();

        DicteeDao dao = new DicteeDao(db);
        List<Dictee> dicteeList;
        // Every position other than 0 reads sent dictations, so getCount and getPageTitle must
        // keep the same two-page split.
        if (position == 0)
            dicteeList = dao.getDicteesBoiteEnvoie();
        else
            dicteeList = dao.getDicteesWithEnvoi(Dictee.SENT);
        // The lists are fully loaded before the helper is closed; the adapter only receives those
        // loaded objects.
        helper.close();

        RecyclerView list = (RecyclerView) view.findViewById(R.id.list_boite_envoi);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mFrag.getActivity());
        list.setLayoutManager(layoutManager);
        RecyclerView.Adapter adapter = new DicteeViewAdapter(dicteeList, mFrag);
        list.setAdapter(adapter);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public CharSequence getPageTitle(int position) {
        if (position == 0)
            return mFrag.getString(R.string.boite_envoi);
        else
            return mFrag.getString(R.string.dictees_envoyees);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
