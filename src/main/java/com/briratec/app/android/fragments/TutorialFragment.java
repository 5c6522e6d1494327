/*
 * Builds a ViewPager in code and fills it with tutorial pages from resource arrays. The adapter
 * reads everything once, when it is created: the page count (larger for SH05_YF devices), the
 * texts, the bottom paddings and the picture ids. Each page is inflated on demand from the entries
 * at its position. The done button on the last page calls finishTutorial(), which asks
 * BriratecMainActivity to switch to the default home fragment.
 */
package com.briratec.app.android.fragments;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.util.EnabledFeaturesUtil;

/**
 * The tutorial: pages swiped through, each with a title, header, picture and description from the
 * tutorial_* arrays. Heart rate devices (SH05) get the heart rate pages at the end as well. The
 * last page's done button goes home.
 */
public class TutorialFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager pager = new ViewPager(getActivity());
        // A view needs an id for the framework to save and restore its state, such as the current
        // page.
        pager.setId(R.id.view_pager);
        pager.setAdapter(new TutorialAdapter(inflater));
        return pager;
    }

    private void finishTutorial() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(BriratecMainActivity.BUNDLE_CLEAR_STACK, true);
        ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.getDefaultHomeType(), bundle);
    }

    private class TutorialAdapter extends PagerAdapter {

        private final LayoutInflater inflater;
        private final int count;
        private final String[] titles, headers, descriptions, contentDescriptions;
        private final int[] drawableIds, padBottoms;

        TutorialAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            Resources res = getResources();
            // Only the count changes by device; every array must have at least that many entries,
            // or instantiateItem indexes past its end.
            count = res.getInteger(EnabledFeaturesUtil.getDeviceType() == EnabledFeaturesUtil.DeviceType.SH05_YF
                    ? R.integer.tutorial_screen_count_with_sh05 : R.integer.tutorial_screen_count);
            titles = res.getStringArray(R.array.tutorial_titles);
            headers = res.getStringArray(R.array.tutorial_headers);
            descriptions = res.getStringArray(R.array.tutorial_descriptions);
            contentDescriptions = res.getStringArray(R.array.tutorial_content_descriptions);
            padBottoms = res.getIntArray(R.array.tutorial_padBottom);
            // Picture ids are copied out, with 0 where an entry is not a resource, because the
            // TypedArray is recycled right after and can't be read later.
            TypedArray drawables = res.obtainTypedArray(R.array.tutorial_drawables);
            drawableIds = new int[drawables.length()];
            for (int i = 0; i < drawableIds.length; i++) {
                drawableIds[i] = drawables.getResourceId(i, 0);
            }
            drawables.recycle();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = inflater.inflate(R.layout.tutorial_entry_layout, container, false);
            ((TextView) page.findViewById(R.id.title)).setText(titles[position]);
            ((TextView) page.findViewById(R.id.header)).setText(headers[position]);
            ((TextView) page.findViewById(R.id.description)).setText(descriptions[position]);

            // The picture and its padding come from the same position; an entry of 16 dp at
            // density 2.0 gives 32 pixels below it.
            ImageView image = (ImageView) page.findViewById(R.id.image);
            image.setImageResource(drawableIds[position]);
            image.setContentDescription(contentDescriptions[position]);
            // The extra space under a picture is given in dp.
            image.setPadding(0, 0, 0, (int) (padBottoms[position] * getResources().getDisplayMetrics().density));

            View done = page.findViewById(R.id.done);
            // Only the last page shows the button: with a count of 5, only position 4 does. The
            // listener is set on every page, but hidden buttons can't be tapped.
            done.setVisibility(position == count - 1 ? View.VISIBLE : View.GONE);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishTutorial();
                }
            });
            // The page is added to the container and returned as its own key, which
            // isViewFromObject and destroyItem rely on.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages the pager drops are removed, so only the pages it keeps stay inflated.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
