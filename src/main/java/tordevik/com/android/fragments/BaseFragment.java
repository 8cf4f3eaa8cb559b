package tordevik.com.android.fragments;

import androidx.annotation.LayoutRes;
import androidx.fragment.app.Fragment;

/**
 * Fragment whose view is the layout handed to its constructor.
 */
public class BaseFragment extends Fragment {

    public BaseFragment(@LayoutRes int layout) {
        super(layout);
    }
}
