package fr.seltenex.vocalphone;

import android.app.Fragment;
import android.widget.ListView;

/**
 * The default dictation parameters, chosen from the imported catalogue and saved for new
 * dictations. WorkflowFragment_ binds listWorkflow and the save button.
 */
public class WorkflowFragment extends Fragment {

    ListView listWorkflow;

    ParametreListAdapter adapter;

    void init() {
        adapter.init(getActivity(), listWorkflow, null, false);
    }

    void save() {
        adapter.save();
    }
}
