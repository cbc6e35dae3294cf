/*
 * Backs a ViewPager of full-size images. getItem builds one ImageFragment per position and passes
 * the path in the fragment's arguments. FragmentStatePagerAdapter saves and destroys the fragments
 * that move off screen. The adapter keeps the caller's list without copying it, so that list
 * decides what each page shows.
 */
package com.zalviren.p.fkj.photopicker.adapters;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zalviren.p.fkj.photopicker.PreviewActivity;

import java.util.List;

/**
 * One page per image path or URL. A tap on the image goes to PreviewActivity.onPicClick().
 */
public class ImageViewPagerAdapter extends FragmentStatePagerAdapter {
    private final List<String> photos;

    public ImageViewPagerAdapter(FragmentManager fm, List<String> photos) {
        super(fm);
        this.photos = photos;
    }

    @Override
    public Fragment getItem(int position) {
        return ImageFragment.newInstance(photos.get(position));
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    public static class ImageFragment extends Fragment {
        private static final String KEY_PATH = "path";

        /**
         * The path goes into the arguments rather than a field, so it survives when the fragment
         * is recreated from saved state.
         */
        static ImageFragment newInstance(String path) {
            ImageFragment fragment = new ImageFragment();
            Bundle args = new Bundle();
            args.putString(KEY_PATH, path);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            ImageView imageView = new ImageView(getContext());
            // FIT_CENTER scales the image to fit entirely inside the page while keeping its ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Glide takes both local paths and URLs.
            Glide.with(this).load(getArguments().getString(KEY_PATH)).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hosts other than PreviewActivity get no tap handling. The instanceof check
                    // also covers a detached fragment, because getActivity() then returns null and
                    // the test fails.
                    if (getActivity() instanceof PreviewActivity) {
                        ((PreviewActivity) getActivity()).onPicClick();
                    }
                }
            });
            return imageView;
        }
    }
}
