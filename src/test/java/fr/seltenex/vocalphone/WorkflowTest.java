/*
 * Robolectric test of the workflow screen. It seeds a selected FTP site, imports
 * CatalogueImportTest.CATALOGUE, opens the screen from the drawer and picks one value in each of
 * six rows from the dialog that row opens. After the save button, a fresh MainActivity must show
 * the same six values, and a new Dictee filled by initWithDefault must carry them as well. The
 * helpers go through the ListView's adapter rather than laid-out rows.
 */
package fr.seltenex.vocalphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.TextView;

import fr.seltenex.vocalphone.helper.ImportCatalogueHelper;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.Site;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The workflow screen (nav_workflow): default dictation parameters from the imported catalogue. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowTest {

    @Before
    public void setUp() {
        Background.track();
    }

    static ListView openWorkflow() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_workflow, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.listWorkflow);
    }

    /** Taps a row, checks the choices offered and picks one. */
    static void choose(ListView list, int row, List<String> offered, String choice) {
        // getView builds a new row view for the position, and the click passes row as both the
        // position and the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) items.add(item.toString());
        // The dialog must offer exactly the given items, in order; only after that does indexOf
        // pick the choice, which would be -1 if it were not offered.
        assertEquals(offered, items);
        shadowOf(dialog).clickOnItem(items.indexOf(choice));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> shown(ListView list) {
        List<String> values = new ArrayList<>();
        // Reads txt_value from a freshly built view for each adapter position, so it works even
        // when the list has not been laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            values.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_value)).getText().toString());
        }
        return values;
    }

    @Test
    public void defaultsAreChosenFromTheCatalogueSavedShownAgainAndTakenByANewDictation() throws Exception {
        SitesTest.store("Ftp", Site.TYPE_FTP, "127.0.0.1:1", true, false);
        ImportCatalogueHelper.importCatalogue(CatalogueImportTest.CATALOGUE);
        ListView list = openWorkflow();
        choose(list, 0, Arrays.asList("drmartin"), "drmartin");
        choose(list, 1, Arrays.asList("Batch", "Numérique"), "Batch");
        choose(list, 2, Arrays.asList("cardio", "echo"), "echo");
        // The secretary dialog ends with an empty entry after the named ones.
        choose(list, 3, Arrays.asList("sec1", "grpA", "grpB", ""), "grpA");
        choose(list, 4, Arrays.asList("Lettre/W/sec1", "CR/EI"), "CR/EI");
        choose(list, 5, Arrays.asList("Normale", "Haute"), "Haute");
        ((android.view.View) list.getParent()).findViewById(R.id.workflow_save_btn).performClick();
        assertEquals(list.getContext().getString(R.string.workflowSavedMessage), ShadowToast.getTextOfLatestToast());

        // The worktype chosen as "CR/EI" is shown and defaulted as "CR".
        List<String> expected = Arrays.asList("drmartin", "Batch", "echo", "grpA", "CR", "Haute");
        // openWorkflow builds a new MainActivity, so these values come from what was saved, not
        // from the first screen's views.
        assertEquals(expected, shown(openWorkflow()));
        Dictee dictee = new Dictee();
        dictee.initWithDefault();
        assertEquals(expected, Arrays.asList(dictee.getAuteur(), dictee.getTypeDictee(), dictee.getContexte(),
                dictee.getSecretaire(), dictee.getWorktype(), dictee.getPriorite()));
    }
}
