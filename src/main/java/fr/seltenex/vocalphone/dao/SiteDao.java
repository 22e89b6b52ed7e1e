/*
 * Maps Site models to the Site table and keeps a single selected site: selectSite rewrites the
 * Selected flag on every row, and getSelectedSite scans for it. Flags are stored as booleans and
 * read back as true only for the value 1, so NULL reads as false.
 */
package fr.seltenex.vocalphone.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fr.seltenex.vocalphone.models.Site;

public class SiteDao extends AbstractDao<Site, Integer> {

    public SiteDao(SQLiteDatabase pBdd) {
        super("Site", "id", pBdd);
    }

    public Site getSelectedSite() {
        // Returns the first selected site in id order. With none selected it logs a warning and
        // returns null, so callers must handle null.
        for (Site site : getAll()) {
            if (site.getSelected()) {
                return site;
            }
        }
        Log.w("SiteDao", "--->no site selected");
        return null;
    }

    public void selectSite(Site siteToSelect)   {
        for (Site site : getAll()) {
            // Unlike DicteeDao.selectDictation, this never toggles: the match is set, the others
            // are cleared, and each row is written back. If no id matches, every site ends up
            // unselected. Each site id must be non-null.
            if(site.getId().equals(siteToSelect.getId())){
                site.setSelected(true);
            }else{
                site.setSelected(false);
            }
            update(site);
        }
    }

    @Override
    protected ContentValues generateContent(Site obj) {
        ContentValues values = new ContentValues();
        values.put("id", obj.getId());
        values.put("Login", obj.getLogin());
        values.put("Name", obj.getName());
        values.put("Address", obj.getAddress());
        values.put("Domain", obj.getDomain());
        values.put("Email", obj.getEmail());
        values.put("Password", obj.getPassword());
        values.put("LoginAuthor", obj.getLoginAuthor());
        // Booleans are stored by SQLite as 1 or 0, which matches the == 1 checks in serialize.
        values.put("Selected", obj.getSelected());
        values.put("ShouldPurposeMail", obj.getShouldPurposeMail());
        values.put("type", obj.getType());
        values.put("hidden", obj.isHidden());
        return values;
    }

    @Override
    protected Site serialize(Cursor c) {
        Site site = new Site();
        //Cursor index must match rows number in projection
        site.setId(c.getInt(0));
        site.setLogin(CursorHelper.getString(c, 1));
        site.setName(CursorHelper.getString(c, 2));
        site.setAddress(CursorHelper.getString(c, 3));
        site.setDomain(CursorHelper.getString(c, 4));
        site.setEmail(CursorHelper.getString(c, 5));
        site.setPassword(CursorHelper.getString(c, 6));
        site.setLoginAuthor(CursorHelper.getString(c, 7));
        // The null check runs before the comparison so a null Integer is not unboxed; NULL and 0
        // both read as false.
        site.setSelected(CursorHelper.getInt(c, 8) != null && CursorHelper.getInt(c, 8) == 1);
        site.setShouldPurposeMail(CursorHelper.getInt(c, 9) != null && CursorHelper.getInt(c, 9) == 1);
        // A NULL type defaults to TYPE_WS_V7.
        site.setType(CursorHelper.getInt(c, 10)==null?Site.TYPE_WS_V7:CursorHelper.getInt(c, 10));
        site.setHidden(CursorHelper.getInt(c, 11)!=null && CursorHelper.getInt(c, 11) == 1);
        return site;
    }

    @Override
    protected String[] getProjection() {
        return new String[]{"id", "Login", "Name", "Address", "Domain", "Email", "Password", "LoginAuthor", "Selected", "ShouldPurposeMail", "type", "hidden"};
    }

}
