/*
 * Builds one help page from two resource ids in the fragment's arguments: a layout to inflate and
 * a colour to paint its background.
 */
package help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * One help page: inflates the layout given as "help_layout" on the colour resource given as
 * "background_color".
 */
public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws when the fragment has no arguments; a missing key reads as 0,
        // which names no resource.
        View page = inflater.inflate(requireArguments().getInt("help_layout"), container, false);
        page.setBackgroundColor(ContextCompat.getColor(requireContext(), requireArguments().getInt("background_color")));
        return page;
    }
}
