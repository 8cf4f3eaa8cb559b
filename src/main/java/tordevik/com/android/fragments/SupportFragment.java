/*
 * Builds the FAQ as a two-level list. Each question is a group whose single child is its answer.
 * Both levels are plain maps read by SimpleExpandableListAdapter through one shared key.
 */
package tordevik.com.android.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import tordevik.com.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The FAQ page: the app's frequent questions (R.array.faq_questions), each opening its answer
 * (R.array.faq_answers, same order) when tapped.
 */
public class SupportFragment extends Fragment {

    /**
     * The one map key both levels use to bind their text into android.R.id.text1.
     */
    private static final String TEXT = "text";

    private ExpandableListView _faqList;

    public static SupportFragment newInstance() {
        SupportFragment fragment = new SupportFragment();
        return fragment;
    }

    public SupportFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_support, container, false);
        initializeControls(v);
        return v;
    }

    private void initializeControls(View v) {
        _faqList = (ExpandableListView) v.findViewById(R.id.support_faq_list);

        String[] questions = getResources().getStringArray(R.array.faq_questions);
        String[] answers = getResources().getStringArray(R.array.faq_answers);
        List<Map<String, String>> questionRows = new ArrayList<>();
        List<List<Map<String, String>>> answerRows = new ArrayList<>();
        // Answers are read at each question's index, so faq_answers needs at least as many entries
        // as faq_questions.
        for (int i = 0; i < questions.length; i++) {
            questionRows.add(Collections.singletonMap(TEXT, questions[i]));
            // A one-element list per group, so each question expands to exactly one answer row.
            answerRows.add(Collections.singletonList(Collections.singletonMap(TEXT, answers[i])));
        }
        _faqList.setAdapter(new SimpleExpandableListAdapter(getActivity(),
                questionRows, android.R.layout.simple_expandable_list_item_1, new String[]{TEXT}, new int[]{android.R.id.text1},
                answerRows, android.R.layout.simple_list_item_1, new String[]{TEXT}, new int[]{android.R.id.text1}));
    }
}
