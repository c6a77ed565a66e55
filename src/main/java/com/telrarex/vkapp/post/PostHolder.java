/*
 * Holds the views of one post row, looked up once and kept in the row's tag for reuse when the row
 * is recycled. Images go either into singleImage or into one of nine grids sized for two to ten
 * images, with the date, action buttons and text below them. imageCount records how many images
 * the row last showed, so resetImages can hide and clear only that layout before the row shows
 * another post.
 */
package com.telrarex.vkapp.post;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telrarex.vkapp.R;

/**
 * Views of a post row, kept in the row's tag.
 */
public class PostHolder {

    public static final int LAYOUT = R.layout.post_item;

    /** Images of the post this row showed last. */
    int imageCount;

    ImageView singleImage;
    Button btnPlay;
    LinearLayout imageGrid2;
    ImageView image1of2, image2of2;
    LinearLayout imageGrid3;
    ImageView image1of3, image2of3, image3of3;
    LinearLayout imageGrid4;
    ImageView image1of4, image2of4, image3of4, image4of4;
    LinearLayout imageGrid5;
    ImageView image1of5, image2of5, image3of5, image4of5, image5of5;
    LinearLayout imageGrid6;
    ImageView image1of6, image2of6, image3of6, image4of6, image5of6, image6of6;
    LinearLayout imageGrid7;
    ImageView image1of7, image2of7, image3of7, image4of7, image5of7, image6of7, image7of7;
    LinearLayout imageGrid8;
    ImageView image1of8, image2of8, image3of8, image4of8, image5of8, image6of8, image7of8, image8of8;
    LinearLayout imageGrid9;
    ImageView image1of9, image2of9, image3of9, image4of9, image5of9, image6of9, image7of9, image8of9, image9of9;
    LinearLayout imageGrid10;
    ImageView image1of10, image2of10, image3of10, image4of10, image5of10, image6of10, image7of10, image8of10, image9of10, image10of10;

    TextView date;
    Button btnComment;
    TextView commentCount;
    Button btnLike;
    TextView likeCount;
    Button btnDislike;
    Button btnFavorite;
    Button btnMenu;
    TextView text;
    Button btnShowAllText;

    /**
     * Hides the single image or the grid that count images used and clears their loads.
     */
    void resetImages(Context context, int count) {
        // A count of zero means no image view was shown, so there is nothing to hide or clear.
        if (count == 0) {
            return;
        }
        // Index 0 is the two-image grid, so n images use grids[n - 2]; for example, 5 images give
        // grids[3], which is imageGrid5.
        LinearLayout[] grids = {imageGrid2, imageGrid3, imageGrid4, imageGrid5, imageGrid6, imageGrid7, imageGrid8, imageGrid9, imageGrid10};
        // Counts of one, or more than ten, are treated as having used singleImage.
        if (count < 2 || count > 10) {
            singleImage.setVisibility(View.GONE);
            Glide.with(context).clear(singleImage);
            return;
        }
        LinearLayout grid = grids[count - 2];
        grid.setVisibility(View.GONE);
        // Clearing every child cancels its pending Glide load, so a late image from the old post
        // cannot appear in the reused row.
        for (int i = 0; i < grid.getChildCount(); i++) {
            Glide.with(context).clear(grid.getChildAt(i));
        }
    }
}
