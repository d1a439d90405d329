/*
 * Hosts a ViewPager2 over a list of fragment slides. onCreate sets up the pager, its adapter over
 * that list and the buttons. Only after that can a subclass call addSlide, which uses the pager.
 * Each added slide or page change refreshes which of back and next are shown.
 */
package slides;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.tallenor.sunlocator.pro.R;

import java.util.ArrayList;

/**
 * Pages through the slides that a subclass adds after super.onCreate, with back and next buttons
 * and a done button that closes the screen.
 */
public class SlideActivity extends AppCompatActivity {

    private final ArrayList<Fragment> slides = new ArrayList<>();
    private ViewPager2 pager;
    private View backButton;
    private View nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slides);

        pager = findViewById(R.id.slidePager);
        backButton = findViewById(R.id.slideBack);
        nextButton = findViewById(R.id.slideNext);
        pager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return slides.get(position);
            }

            @Override
            public int getItemCount() {
                return slides.size();
            }
        });
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                showButtons();
            }
        });
        backButton.setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() - 1));
        nextButton.setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() + 1));
        findViewById(R.id.slideDone).setOnClickListener(v -> finish());
    }

    public void addSlide(Fragment slide) {
        slides.add(slide);
        // The adapter is told of the one new item at the end, so the pager can show it without
        // reloading the others.
        pager.getAdapter().notifyItemInserted(slides.size() - 1);
        showButtons();
    }

    private void showButtons() {
        int page = pager.getCurrentItem();
        // Back hides on the first page and next on the last: with three slides, page 2 hides next.
        // With no slides both hide. INVISIBLE keeps their space in the layout.
        backButton.setVisibility(page > 0 ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(page < slides.size() - 1 ? View.VISIBLE : View.INVISIBLE);
    }
}
