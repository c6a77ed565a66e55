/*
 * Feeds a list view with three kinds of rows: posts, ads and groups of already-seen posts. The row
 * layout is chosen by the exact class of each ListItem. getView reuses a row only when its tag
 * holds the matching holder type; otherwise it inflates a new one and tags it. For post rows it
 * reads the Post and its images from the DataManager on every bind, then wires text, images and
 * buttons, with likes, dislikes, complaints and group opening routed back to PostActivity. The
 * items list is shared with the caller and edited in place when a complaint succeeds, and a small
 * queue of bound post ids hands the oldest ones to the activity.
 */
package com.telrarex.vkapp.post;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import common.app.core.net.ImageConfig;
import lib.app.core.util.DateFormatter;
import lib.app.core.util.TextHelper;
import lib.app.core.util.TextSharer;
import lib.text.format.TextFormatter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.gson.Gson;
import com.telrarex.vkapp.CommentActivity;
import com.telrarex.vkapp.PostActivity;
import com.telrarex.vkapp.R;
import com.telrarex.vkapp.activity.FullscreenImageActivity;
import com.telrarex.vkapp.data.db.DataManager;
import com.telrarex.vkapp.model.ListAd;
import com.telrarex.vkapp.model.ListItem;
import com.telrarex.vkapp.model.ListPost;
import com.telrarex.vkapp.model.ListPostGroup;
import com.telrarex.vkapp.model.Post;
import com.telrarex.vkapp.model.PostFlag;
import com.telrarex.vkapp.model.PostImg;
import com.telrarex.vkapp.util.AdPolicy;
import com.telrarex.vkapp.util.ImageUrlHelper;
import com.telrarex.vkapp.util.ProfileStore;
import com.telrarex.vkapp.util.ShareHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class PostAdapter extends BaseAdapter {

    /**
     * The index of a class in this list is the view type number that getItemViewType returns, so
     * reordering it changes the type of every row.
     */
    private static final List<Class<? extends ListItem>> itemClasses = Arrays.asList(ListPost.class, ListAd.class, ListPostGroup.class);
    /**
     * getView compares the layout it picks from this list against each holder's LAYOUT constant to
     * decide which holder to create and bind.
     */
    private static final List<Integer> itemLayouts = Arrays.asList(PostHolder.LAYOUT, AdHolder.LAYOUT, GroupHolder.LAYOUT);

    /**
     * One set of options for every Glide load in loadImage: the placeholder shows until the image
     * arrives, decoding is downsampled to fit the view, and only the source data is kept in the
     * disk cache.
     */
    private final RequestOptions imageRequestOptions =
            new RequestOptions()
                    .placeholder(R.drawable.img_image_not_available)
                    .downsample(DownsampleStrategy.FIT_CENTER)
                    .diskCacheStrategy(DiskCacheStrategy.DATA);
    private PostActivity activity;
    /**
     * The backing list is the caller's own instance, not a copy: confirmComplaint removes entries
     * from it directly and then calls notifyDataSetChanged.
     */
    private ArrayList<ListItem> items;
    /**
     * Source of posts, images, comment counts and post flags. It is read on every post bind and
     * written by the favorite button.
     */
    private DataManager postStore;
    private LayoutInflater inflater;
    /**
     * Checked on every ad bind; when it reports ad-free, the ad row is collapsed instead of
     * loading anything.
     */
    private AdPolicy premiumManager;
    private ImageConfig appSettings;
    private ProfileStore textSizeHelper;
    /**
     * When true, every post bind pushes the post id into recentPostIds.
     */
    private boolean trackRecentPosts;
    /**
     * Passed to ImageUrlHelper.buildUrl for every image URL and forwarded to the fullscreen image
     * screen as the "isUA" extra.
     */
    private boolean isUa;
    /**
     * FIFO of the ids of the most recently bound post rows. Once it holds more than three, the
     * oldest id is polled and handed to activity.addPendingFlag. For example, binding posts 10,
     * 11, 12 and 13 flags 10 and leaves 11, 12 and 13 queued. A row that is bound again adds its
     * id again.
     */
    private Queue<Long> recentPostIds = new LinkedList<>();

    /**
     * Keeps references to the activity, the shared list and the settings. The store, ad policy and
     * text-size helpers are built from the application context, and the inflater comes from the
     * activity.
     */
    public PostAdapter(PostActivity activity, ArrayList<ListItem> items, ImageConfig appSettings, boolean trackRecentPosts, boolean isUa) {
        this.activity = activity;
        this.items = items;
        this.appSettings = appSettings;
        this.trackRecentPosts = trackRecentPosts;
        this.isUa = isUa;

        this.postStore = new DataManager(activity.getApplicationContext());
        premiumManager = new AdPolicy(activity.getApplicationContext());
        textSizeHelper = new ProfileStore(activity.getApplicationContext());
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns a copy of the view's drawing cache as an ARGB_8888 bitmap. It returns null when the
     * view is null, not visible, or has no drawable. The copy is taken before destroyDrawingCache
     * so its pixels survive the cache being released.
     */
    private Bitmap captureView(ImageView imgView) {
        if (imgView != null && imgView.getVisibility() == View.VISIBLE) {
            imgView.setDrawingCacheEnabled(true);
            if (imgView.getDrawable() != null) {
                Bitmap b = imgView.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
                imgView.destroyDrawingCache();
                return b;
            }
        }

        return null;
    }

    /**
     * Looks up every ad view once, so later binds of a reused row skip findViewById. Banner and
     * native views are both captured because the same AdHolder layout serves both ad kinds, and
     * bindAd shows one or the other.
     */
    private AdHolder createAdHolder(final View row) {
        AdHolder adHolder = new AdHolder();
        adHolder.adLayout = row.findViewById(R.id.post_ad_layout);
        adHolder.bannerLayout = row.findViewById(R.id.post_ad_banner_layout);
        adHolder.bannerView = row.findViewById(R.id.post_ad_view);
        adHolder.nativeAdView = row.findViewById(R.id.post_ad_unified_native);
        adHolder.headline = row.findViewById(R.id.post_ad_unified_native_headline);
        adHolder.body = row.findViewById(R.id.post_ad_unified_native_body);
        adHolder.image = row.findViewById(R.id.post_ad_unified_native_img);
        adHolder.media = row.findViewById(R.id.post_ad_unified_native_media);
        adHolder.imageCallToAction = row.findViewById(R.id.post_ad_unified_native_img_btn);
        adHolder.mediaCallToAction = row.findViewById(R.id.post_ad_unified_native_media_btn);
        return adHolder;
    }

    /**
     * Renders the HTML to plain text and passes it to TextHelper.truncate with a limit of 250. The
     * result is the brief sent to the comment screen.
     */
    private String summarize(String text) {
        return TextHelper.truncate(Html.fromHtml(text).toString(), 250);
    }

    /**
     * Releases the native ad this row last showed, if any. holder.nativeAd still refers to it
     * afterwards; onUnifiedNativeAdLoaded replaces that reference with the new ad.
     */
    private void destroyNativeAd(AdHolder holder) {
        if (holder.nativeAd != null) {
            holder.nativeAd.destroy();
        }
    }

    /**
     * Binds an ad row. When ads are off, the row is collapsed. Otherwise a new load starts on
     * every bind: either a unified native ad through AdLoader or a banner through bannerView.
     * Results arrive later on the listeners, which capture this holder and write into its views.
     */
    private void bindAd(final AdHolder holder, final ListAd item) {
        // Ad-free users get the whole row hidden. For native rows the held ad is also destroyed;
        // banner rows only hide their layout.
        if (premiumManager.isAdFree()) {
            holder.adLayout.setVisibility(View.GONE);
            if (item.isNativeAd()) {
                holder.nativeAdView.setVisibility(View.GONE);
                destroyNativeAd(holder);
            } else {
                holder.bannerLayout.setVisibility(View.GONE);
            }
            return;
        } else {
            // The container is turned back on here because a recycled row may have been hidden by
            // an earlier ad-free bind.
            holder.adLayout.setVisibility(View.VISIBLE);
        }

        boolean unifiedNative = item.isNativeAd();

        // Any exception thrown while building or starting the load is swallowed, leaving the row
        // as it was.
        try {
            if (unifiedNative) {
                // The native view is shown at once only if this row already holds an ad. Otherwise
                // it stays as it was until a load succeeds, and a failed load hides it.
                if (holder.nativeAd != null) {
                    holder.nativeAdView.setVisibility(View.VISIBLE);
                }

                // Video creatives start with sound off.
                VideoOptions videoOptions = new VideoOptions.Builder()
                        .setStartMuted(true)
                        .build();

                // Bundles the video options into the native request; the AdChoices placement value
                // is passed through unchanged.
                NativeAdOptions adOptions = new NativeAdOptions.Builder()
                        .setVideoOptions(videoOptions)
                        .setAdChoicesPlacement(1)
                        .build();

                // The ad unit id comes from the app's string resources. The loader reports a
                // loaded unified native ad or a failure through the two listeners attached below.
                AdLoader adLoader = new AdLoader.Builder(activity, activity.getString(R.string.admob_native_key))
                        .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                            @Override
                            public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                                // Each ad row holds its own ad, so only the ad this row showed
                                // before is destroyed before the new one takes its place.
                                destroyNativeAd(holder);

                                UnifiedNativeAdView adView = holder.nativeAdView;
                                adView.setVisibility(View.VISIBLE);

                                holder.headline.setText(ad.getHeadline());
                                adView.setHeadlineView(holder.headline);

                                // String.valueOf keeps a null body from throwing before truncate,
                                // which limits the shown body to 125.
                                holder.body.setText(TextHelper.truncate(String.valueOf(ad.getBody()), 125));
                                adView.setBodyView(holder.body);

                                // Ads whose mediation adapter class name contains this marker are
                                // laid out as image ads, even when they report video content.
                                boolean myTargetAd = ad.getMediationAdapterClassName() != null
                                    && ad.getMediationAdapterClassName().contains("MyTargetNativeAdapter");

                                // Video ads use the media view and its call-to-action button; all
                                // other ads use the image view and its own button. In either
                                // branch exactly one view of each pair is left visible.
                                if (ad.getVideoController().hasVideoContent() && !myTargetAd) {
                                    holder.image.setVisibility(View.GONE);
                                    holder.media.setVisibility(View.VISIBLE);
                                    adView.setMediaView(holder.media);

                                    holder.imageCallToAction.setVisibility(View.GONE);
                                    holder.mediaCallToAction.setVisibility(View.VISIBLE);
                                    holder.mediaCallToAction.setText(ad.getCallToAction());
                                    adView.setCallToActionView(holder.mediaCallToAction);
                                } else {
                                    holder.media.setVisibility(View.GONE);
                                    holder.image.setVisibility(View.VISIBLE);

                                    // Only the first image is shown. An empty list or a null first
                                    // entry leaves whatever drawable the image view already held.
                                    List<NativeAd.Image> images = ad.getImages();
                                    if (images.size() > 0 && images.get(0) != null) {
                                        holder.image.setImageDrawable(images.get(0).getDrawable());
                                    }
                                    adView.setImageView(holder.image);

                                    holder.mediaCallToAction.setVisibility(View.GONE);
                                    holder.imageCallToAction.setVisibility(View.VISIBLE);
                                    holder.imageCallToAction.setText(ad.getCallToAction());
                                    adView.setCallToActionView(holder.imageCallToAction);
                                }

                                // setNativeAd runs after all asset views are registered. The ad is
                                // then stored on the holder so the next load, or an ad-free bind,
                                // can destroy it.
                                adView.setNativeAd(ad);
                                holder.nativeAd = ad;
                            }
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                // Only the native view is hidden on failure; the surrounding
                                // adLayout stays visible.
                                holder.nativeAdView.setVisibility(View.GONE);
                            }
                        })
                        .withNativeAdOptions(adOptions)
                        .build();

                // A new request is sent on every bind of this row, including rebinds of a recycled
                // view.
                adLoader.loadAd(new AdRequest.Builder().build());
            } else {
                // Banner rows keep the same bannerView and load a new request into it on each
                // bind.
                holder.bannerLayout.setVisibility(View.VISIBLE);

                holder.bannerView.loadAd(new AdRequest.Builder().build());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces the click listener on every bind, so the button opens the post ids of the group now
     * shown in this row, not a group bound earlier to the same view.
     */
    private void bindGroup(final GroupHolder holder, final ListPostGroup group) {
        holder.btnSeenPosts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showPostGroup(group.getPostIds());
            }
        });
    }

    /**
     * Sets every button listener again on each bind, because listeners on a recycled row would
     * otherwise close over the previous post. The like and dislike handlers change the count held
     * in this postData instance and the label, not any stored copy.
     */
    private void bindPostActions(final PostHolder holder, final ListItem item, final Post postData) {
        // The show-all listener is only set when bindText made the button visible, so getView must
        // call bindText before this method.
        if (holder.btnShowAllText.getVisibility() == View.VISIBLE) {
            holder.btnShowAllText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the full text, already run through TextFormatter in getView, without
                    // the 250 limit.
                    holder.text.setText(Html.fromHtml(postData.getText()));
                    holder.btnShowAllText.setVisibility(View.GONE);
                }
            });
        }

        holder.btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Captures the image shown at the top of the post before leaving the screen. The
                // capture may be null, in which case openComments sends no image.
                Bitmap imageBitmap = captureImage(holder, postData);

                String brief = summarize(postData.getText());
                openComments(postData, imageBitmap, brief);
            }
        });

        holder.btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPostMenu(item, postData);
            }
        });

        holder.btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favorites use flag type 4, the same type isFavorite reads back. The button's
                // selected state, set in getView from the stored flag, decides whether this click
                // removes or adds the flag.
                PostFlag flag = new PostFlag(postData.getId(), 4);
                if (holder.btnFavorite.isSelected()) {
                    postStore.postFlagDao().removeFlag(flag);

                    activity.showMessage(activity.getString(R.string.msg_favorite_removed));
                    holder.btnFavorite.setSelected(false);
                } else {
                    postStore.postFlagDao().addFlag(flag);

                    activity.showMessage(activity.getString(R.string.msg_favorite_added));
                    holder.btnFavorite.setSelected(true);
                }
            }
        });

        holder.btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // likePost returns the change to apply to the count. A positive change means the
                // post is now liked, and the dislike button is always cleared.
                int liked = activity.likePost(postData.getId(), holder.btnLike.isSelected());
                // For example, a count of 10 and a returned change of +1 gives 11 and selects
                // like. A change of -1 gives 9 and leaves both buttons cleared.
                postData.setLike(postData.getLike() + liked);

                holder.likeCount.setText(String.valueOf(postData.getLike()));
                holder.btnLike.setSelected(liked > 0);
                holder.btnDislike.setSelected(false);
            }
        });

        holder.btnDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the like handler, except that a negative change means the post is now
                // disliked. For example, a count of 10 and a change of -1 gives 9, selects dislike
                // and clears like.
                int disliked = activity.dislikePost(postData.getId(), holder.btnDislike.isSelected());
                postData.setLike(postData.getLike() + disliked);

                holder.likeCount.setText(String.valueOf(postData.getLike()));
                holder.btnDislike.setSelected(disliked < 0);
                holder.btnLike.setSelected(false);
            }
        });
    }

    /**
     * Resets the images the reused row showed before, then makes the grid that matches the image
     * count visible and fills each slot through loadImage. The count from the previous bind is
     * passed to resetImages, and the new count is stored for the next bind.
     */
    private void bindImages(final PostHolder holder, final Post postData) {
        List<PostImg> images = postData.getImages();

        // The play button starts hidden on every bind; only the single-image branch can turn it
        // back on.
        holder.btnPlay.setVisibility(View.GONE);
        holder.resetImages(activity.getApplicationContext(), holder.imageCount);
        holder.imageCount = images.size();

        if (images.isEmpty()) {
            return;
        }

        switch (images.size()) {
            // a single image, or more images than the grids hold
            default:
                holder.singleImage.setVisibility(View.VISIBLE);
                loadImage(postData, 0, holder.singleImage);

                PostImg imageData = images.get(0);
                // The play button appears only for a GIF whose full and small URLs differ.
                // loadImage shows the small URL for GIFs, and the button opens the fullscreen
                // screen at index 0, like the image itself does. The size check keeps posts with
                // more than ten images, which also land here, from getting the button.
                if (imageData.isGif() && !imageData.getUrl().equals(imageData.getUrlSmall()) && postData.getImages().size() == 1) {
                    holder.btnPlay.setVisibility(View.VISIBLE);
                    holder.btnPlay.setOnClickListener(new PostImageClickListener(postData, 0));
                }
                break;

            // Grid 2 loads both slots at the full URL, grids 3 and 4 only their first slot, and
            // grids 5 to 8 their first two slots. Every other slot, and every slot of grids 9 and
            // 10, passes forceSmall.
            case 2:
                holder.imageGrid2.setVisibility(View.VISIBLE);
                loadImage(postData, 0, holder.image1of2);
                loadImage(postData, 1, holder.image2of2);
                break;
            case 3:
                holder.imageGrid3.setVisibility(View.VISIBLE);
                loadImage(postData, 0, holder.image1of3);
                loadImage(postData, 1, holder.image2of3, true);
                loadImage(postData, 2, holder.image3of3, true);
                break;
            case 4:
                holder.imageGrid4.setVisibility(View.VISIBLE);
                loadImage(postData, 0, holder.image1of4);
                loadImage(postData, 1, holder.image2of4, true);
                loadImage(postData, 2, holder.image3of4, true);
                loadImage(postData, 3, holder.image4of4, true);
                break;
            case 5:
                holder.imageGrid5.setVisibility(View.VISIBLE);
                loadImage(postData, 0, holder.image1of5);
                loadImage(postData, 1, holder.image2of5);
                loadImage(postData, 2, holder.image3of5, true);
                loadImage(postData, 3, holder.image4of5, true);
                loadImage(postData, 4, holder.image5of5, true);
                break;
            case 6:
                holder.imageGrid6.setVisibility(View.VISIBLE);
                loadImage(postData, 0, holder.image1of6);
                loadImage(postData, 1, holder.image2of6);
                loadImage(postData, 2, holder.image3of6, true);
                loadImage(postData, 3, holder.image4of6, true);
                loadImage(postData, 4, holder.image5of6, true);
                loadImage(postData, 5, holder.image6of6, true);
                break;
            case 7:
                holder.imageGrid7.setVisibility(View.VISIBLE);
                loadImage(postData, 0, holder.image1of7);
                loadImage(postData, 1, holder.image2of7);
                loadImage(postData, 2, holder.image3of7, true);
                loadImage(postData, 3, holder.image4of7, true);
                loadImage(postData, 4, holder.image5of7, true);
                loadImage(postData, 5, holder.image6of7, true);
                loadImage(postData, 6, holder.image7of7, true);
                break;
            case 8:
                holder.imageGrid8.setVisibility(View.VISIBLE);
                loadImage(postData, 0, holder.image1of8);
                loadImage(postData, 1, holder.image2of8);
                loadImage(postData, 2, holder.image3of8, true);
                loadImage(postData, 3, holder.image4of8, true);
                loadImage(postData, 4, holder.image5of8, true);
                loadImage(postData, 5, holder.image6of8, true);
                loadImage(postData, 6, holder.image7of8, true);
                loadImage(postData, 7, holder.image8of8, true);
                break;
            case 9:
                holder.imageGrid9.setVisibility(View.VISIBLE);
                loadImage(postData, 0, holder.image1of9, true);
                loadImage(postData, 1, holder.image2of9, true);
                loadImage(postData, 2, holder.image3of9, true);
                loadImage(postData, 3, holder.image4of9, true);
                loadImage(postData, 4, holder.image5of9, true);
                loadImage(postData, 5, holder.image6of9, true);
                loadImage(postData, 6, holder.image7of9, true);
                loadImage(postData, 7, holder.image8of9, true);
                loadImage(postData, 8, holder.image9of9, true);
                break;
            case 10:
                holder.imageGrid10.setVisibility(View.VISIBLE);
                loadImage(postData, 0, holder.image1of10, true);
                loadImage(postData, 1, holder.image2of10, true);
                loadImage(postData, 2, holder.image3of10, true);
                loadImage(postData, 3, holder.image4of10, true);
                loadImage(postData, 4, holder.image5of10, true);
                loadImage(postData, 5, holder.image6of10, true);
                loadImage(postData, 6, holder.image7of10, true);
                loadImage(postData, 7, holder.image8of10, true);
                loadImage(postData, 8, holder.image9of10, true);
                loadImage(postData, 9, holder.image10of10, true);
                break;
        }
    }

    /**
     * Shows up to 250 of the post text as HTML. When truncation shortened the text, the show-all
     * button appears; empty text hides both views. Both views take the stored text size on every
     * bind.
     */
    private void bindText(PostHolder holder, String text) {
        if (text.isEmpty()) {
            holder.text.setVisibility(View.GONE);
            holder.btnShowAllText.setVisibility(View.GONE);
        } else {
            String shortText = TextHelper.truncate(text, 250);
            // Android N and later require a mode argument. FROM_HTML_MODE_LEGACY gives the same
            // result as the older single-argument call used below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.text.setText(Html.fromHtml(shortText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.text.setText(Html.fromHtml(shortText));
            }

            holder.text.setVisibility(View.VISIBLE);
            holder.btnShowAllText.setVisibility(text.equals(shortText) ? View.GONE : View.VISIBLE);

            holder.text.setTextSize(textSizeHelper.getTextSize());
            holder.btnShowAllText.setTextSize(textSizeHelper.getTextSize());
        }
    }

    /**
     * Asks for confirmation before reporting the post. Both buttons share one listener and are
     * told apart by which.
     */
    private void confirmComplaint(final ListItem listItem, final long postId) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The item is removed from the list only if complainAboutPost returns true. Otherwise
                    // the dialog closes and the list stays unchanged.
                    if (activity.complainAboutPost(postId)) {
                        // Removes the ListItem captured when the menu was opened, rather than a
                        // position, then redraws the list from the shared items.
                        items.remove(listItem);
                        notifyDataSetChanged();
                    }
                } else {
                    // Handles the cancel button; AlertDialog closes itself after either button
                    // click, so this dismiss is only for this branch.
                    dialog.dismiss();
                }
            }
        };

        new AlertDialog.Builder(activity)
                .setMessage(R.string.complaint_post_confirm_question)
                .setPositiveButton(R.string.complaint_confirm_answer, listener)
                .setNegativeButton(R.string.dialog_cancel, listener)
                .show();
    }

    /**
     * Builds a menu whose entries depend on the images. One image gives share, save and complaint;
     * several images give only complaint; no images give share and complaint. The click handler
     * maps the shown position back to a fixed action number.
     */
    private void showPostMenu(final ListItem listItem, final Post postData) {
        // Returns without a menu when the activity is finishing; the same check guards show at the
        // end.
        if (activity.isFinishing()) {
            return;
        }

        final boolean hasImages = !postData.getImages().isEmpty();
        final boolean onePhotoPost = postData.getImages().size() == 1;

        String strParamShare = this.activity.getString(R.string.post_action_share);
        String strParamSave = this.activity.getString(R.string.post_action_save);
        String strParamComplaint = this.activity.getString(R.string.complaint_action);

        List<String> params = hasImages
                ? onePhotoPost
                    ? Arrays.asList(strParamShare, strParamSave, strParamComplaint)
                    : Collections.singletonList(strParamComplaint)
                : Arrays.asList(strParamShare, strParamComplaint);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
            activity,
            android.R.layout.simple_list_item_1,
            android.R.id.text1,
            params
        );

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setAdapter(
            adapter,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // map the shown position onto 0 = share, 1 = save, 2 = complaint
                    if (hasImages) {
                        if (!onePhotoPost) {
                            // For example, with several images the only entry, complaint at
                            // position 0, becomes 2. With no images, complaint at position 1
                            // becomes 2, while share stays at 0.
                            which += 2;
                        }
                    } else if (which == 1) {
                        which += 1;
                    }

                    switch (which) {
                        case 0:
                            if (!hasImages) {
                                // Text-only posts share the plain text, with HTML stripped by
                                // toPlainText.
                                new TextSharer(activity).share(toPlainText(postData.getText()));
                                break;
                            }

                            if (onePhotoPost) {
                                PostImg image = postData.getImages().get(0);
                                // The image is shared by its built URL, together with the plain
                                // post text and the configured package name.
                                String imageUrl = ImageUrlHelper.buildUrl(image.getUrl(), isUa);

                                ShareHelper.shareImage(activity, imageUrl, toPlainText(postData.getText()), appSettings.getPackageName());
                            }
                            break;

                        case 1:
                            if (onePhotoPost) {
                                PostImg image = postData.getImages().get(0);
                                String imageUrl = ImageUrlHelper.buildUrl(image.getUrl(), isUa);

                                // The saved file name is the configured prefix, a dash and the
                                // post id; for example, a prefix "img" and post 42 give "img-42".
                                String fileName = appSettings.getImagePrefix() + "-" + postData.getId();
                                String applicationFolder = appSettings.getFolder();

                                ShareHelper.saveImage(activity, imageUrl, applicationFolder, fileName);
                            }
                            break;

                        case 2:
                            confirmComplaint(listItem, postData.getId());
                            break;

                        default:
                            break;
                    }

                    // Closes the menu after any choice; the complaint choice has already opened
                    // its own confirmation dialog.
                    dialog.dismiss();
                }
            }
        );

        // Cancel sits in the positive button slot and only closes the menu.
        builder.setPositiveButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The dialog is created first and then shown only if the activity is still not finishing;
        // otherwise it is dismissed without being shown.
        AlertDialog alert = builder.create();
        if (activity.isFinishing()) {
            alert.dismiss();
        } else {
            alert.show();
        }
    }

    /**
     * Finds every view of the post layout once, including all ten image grids. This lets
     * bindImages switch between grids on a reused row without further lookups.
     */
    private PostHolder createPostHolder(final View row) {
        PostHolder h = new PostHolder();
        h.singleImage = row.findViewById(R.id.post_image);
        h.btnPlay = row.findViewById(R.id.post_image_play);

        h.imageGrid2 = row.findViewById(R.id.post_image2);
        h.image1of2 = row.findViewById(R.id.post_image2_1);
        h.image2of2 = row.findViewById(R.id.post_image2_2);

        h.imageGrid3 = row.findViewById(R.id.post_image3);
        h.image1of3 = row.findViewById(R.id.post_image3_1);
        h.image2of3 = row.findViewById(R.id.post_image3_2);
        h.image3of3 = row.findViewById(R.id.post_image3_3);

        h.imageGrid4 = row.findViewById(R.id.post_image4);
        h.image1of4 = row.findViewById(R.id.post_image4_1);
        h.image2of4 = row.findViewById(R.id.post_image4_2);
        h.image3of4 = row.findViewById(R.id.post_image4_3);
        h.image4of4 = row.findViewById(R.id.post_image4_4);

        h.imageGrid5 = row.findViewById(R.id.post_image5);
        h.image1of5 = row.findViewById(R.id.post_image5_1);
        h.image2of5 = row.findViewById(R.id.post_image5_2);
        h.image3of5 = row.findViewById(R.id.post_image5_3);
        h.image4of5 = row.findViewById(R.id.post_image5_4);
        h.image5of5 = row.findViewById(R.id.post_image5_5);

        h.imageGrid6 = row.findViewById(R.id.post_image6);
        h.image1of6 = row.findViewById(R.id.post_image6_1);
        h.image2of6 = row.findViewById(R.id.post_image6_2);
        h.image3of6 = row.findViewById(R.id.post_image6_3);
        h.image4of6 = row.findViewById(R.id.post_image6_4);
        h.image5of6 = row.findViewById(R.id.post_image6_5);
        h.image6of6 = row.findViewById(R.id.post_image6_6);

        h.imageGrid7 = row.findViewById(R.id.post_image7);
        h.image1of7 = row.findViewById(R.id.post_image7_1);
        h.image2of7 = row.findViewById(R.id.post_image7_2);
        h.image3of7 = row.findViewById(R.id.post_image7_3);
        h.image4of7 = row.findViewById(R.id.post_image7_4);
        h.image5of7 = row.findViewById(R.id.post_image7_5);
        h.image6of7 = row.findViewById(R.id.post_image7_6);
        h.image7of7 = row.findViewById(R.id.post_image7_7);

        h.imageGrid8 = row.findViewById(R.id.post_image8);
        h.image1of8 = row.findViewById(R.id.post_image8_1);
        h.image2of8 = row.findViewById(R.id.post_image8_2);
        h.image3of8 = row.findViewById(R.id.post_image8_3);
        h.image4of8 = row.findViewById(R.id.post_image8_4);
        h.image5of8 = row.findViewById(R.id.post_image8_5);
        h.image6of8 = row.findViewById(R.id.post_image8_6);
        h.image7of8 = row.findViewById(R.id.post_image8_7);
        h.image8of8 = row.findViewById(R.id.post_image8_8);

        h.imageGrid9 = row.findViewById(R.id.post_image9);
        h.image1of9 = row.findViewById(R.id.post_image9_1);
        h.image2of9 = row.findViewById(R.id.post_image9_2);
        h.image3of9 = row.findViewById(R.id.post_image9_3);
        h.image4of9 = row.findViewById(R.id.post_image9_4);
        h.image5of9 = row.findViewById(R.id.post_image9_5);
        h.image6of9 = row.findViewById(R.id.post_image9_6);
        h.image7of9 = row.findViewById(R.id.post_image9_7);
        h.image8of9 = row.findViewById(R.id.post_image9_8);
        h.image9of9 = row.findViewById(R.id.post_image9_9);

        h.imageGrid10 = row.findViewById(R.id.post_image10);
        h.image1of10 = row.findViewById(R.id.post_image10_1);
        h.image2of10 = row.findViewById(R.id.post_image10_2);
        h.image3of10 = row.findViewById(R.id.post_image10_3);
        h.image4of10 = row.findViewById(R.id.post_image10_4);
        h.image5of10 = row.findViewById(R.id.post_image10_5);
        h.image6of10 = row.findViewById(R.id.post_image10_6);
        h.image7of10 = row.findViewById(R.id.post_image10_7);
        h.image8of10 = row.findViewById(R.id.post_image10_8);
        h.image9of10 = row.findViewById(R.id.post_image10_9);
        h.image10of10 = row.findViewById(R.id.post_image10_10);

        h.date = row.findViewById(R.id.post_date);
        h.btnComment = row.findViewById(R.id.post_btn_comment);
        h.commentCount = row.findViewById(R.id.post_comment_count);
        h.btnLike = row.findViewById(R.id.post_btn_like);
        h.likeCount = row.findViewById(R.id.post_like_count);
        h.btnDislike = row.findViewById(R.id.post_btn_dislike);
        h.btnFavorite = row.findViewById(R.id.post_btn_favorite);

        h.btnMenu = row.findViewById(R.id.post_btn_menu);
        h.text = row.findViewById(R.id.post_text);
        h.btnShowAllText = row.findViewById(R.id.post_btn_show_all_text);
        return h;
    }

    /**
     * Group rows need only the button that opens the seen posts.
     */
    private GroupHolder createGroupHolder(final View row) {
        GroupHolder groupHolder = new GroupHolder();
        groupHolder.btnSeenPosts = row.findViewById(R.id.post_btn_seen_posts);
        return groupHolder;
    }

    /**
     * Returns an empty string for null or empty HTML; otherwise it returns the HTML rendered to
     * plain text. Used for sharing and for the fullscreen screen's share text.
     */
    private String toPlainText(String html) {
        return html != null && !html.isEmpty() ? Html.fromHtml(html).toString() : "";
    }

    private boolean isFavorite(long id) {
        return hasFlag(id, 4);
    }

    private boolean isLiked(long id) {
        return hasFlag(id, 2);
    }

    private boolean isDisliked(long id) {
        return hasFlag(id, 3);
    }

    /**
     * Each check queries the flag DAO with a new PostFlag built from the post id and type. getView
     * runs three such queries on every post bind.
     */
    private boolean hasFlag(long id, int type) {
        return postStore.postFlagDao().hasFlag(new PostFlag(id, type));
    }

    /**
     * Loads the full URL unless the image is a GIF.
     */
    private void loadImage(Post postData, int index, ImageView imageView) {
        loadImage(postData, index, imageView, false);
    }

    /**
     * Clears any earlier Glide load on this view first, so a recycled view stops showing or
     * receiving the previous post's image. GIFs and forced slots use the small URL. The click
     * listener is replaced so the view opens this post at this index.
     */
    private void loadImage(Post postData, int index, ImageView imageView, boolean forceSmall) {
        Glide.with(activity.getApplicationContext()).clear(imageView);
        PostImg image = postData.getImages().get(index);
        String url = forceSmall || image.isGif() ? image.getUrlSmall() : image.getUrl();
        Glide.with(activity.getApplicationContext())
                .load(ImageUrlHelper.buildUrl(url, isUa))
                .apply(imageRequestOptions)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
        imageView.setOnClickListener(new PostImageClickListener(postData, index));
    }

    /**
     * Picks the first image view of the grid that bindImages uses for this image count and
     * captures it. A count of zero, or more than ten, falls to default and yields null.
     */
    private Bitmap captureImage(PostHolder holder, Post postData) {
        ImageView view;

        switch (postData.getImages().size()) {
            case 1:
                PostImg postImg = postData.getImages().get(0);
                // A single GIF for which hasUrlSmall is false yields no capture.
                if (postImg.isGif() && !postImg.hasUrlSmall()) {
                    return null;
                }

                view = holder.singleImage;
                break;

            case 2: view = holder.image1of2;
                break;
            case 3: view = holder.image1of3;
                break;
            case 4: view = holder.image1of4;
                break;
            case 5: view = holder.image1of5;
                break;

            case 6: view = holder.image1of6;
                break;
            case 7: view = holder.image1of7;
                break;

            case 8: view = holder.image1of8;
                break;
            case 9: view = holder.image1of9;
                break;
            case 10: view = holder.image1of10;
                break;
            default:
                return null;
        }

        return captureView(view);
    }

    /**
     * Starts the comment screen for a result under REQUEST_COMMENT. It passes the app id, post id
     * and brief, plus the captured image when present. The image is compressed as JPEG at quality
     * 5 on the 0 to 100 scale, which gives a small, low-quality byte array.
     */
    private void openComments(Post postData, Bitmap imageBitmap, String brief) {
        Intent intent = new Intent(activity, CommentActivity.class);
        intent.putExtra("app_id", activity.getString(R.string.app_id));
        intent.putExtra("post_id", postData.getId());

        if (imageBitmap != null) {
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 5, byteArray);
            byte[] img = byteArray.toByteArray();
            intent.putExtra("image", img);
        }

        intent.putExtra("brief", brief);

        activity.startActivityForResult(intent, PostActivity.REQUEST_COMMENT);
    }

    /**
     * Opens the fullscreen image screen at the image index captured when the listener was made.
     * The whole image list is sent as Gson JSON, together with the folder, prefix, package, post
     * id, plain text and the isUa flag.
     */
    private class PostImageClickListener implements View.OnClickListener {
        private Post post;
        private int imageIndex;

        public PostImageClickListener(Post post, int index) {
            this.post = post;
            this.imageIndex = index;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, FullscreenImageActivity.class);
            // The image list is serialized when the click happens, so it reflects whatever images
            // postData holds at that moment.
            intent.putExtra("images", new Gson().toJson(post.getImages()));
            intent.putExtra("clickedImageIndex", imageIndex);
            intent.putExtra("applicationFolder", appSettings.getFolder());
            intent.putExtra("applicationImagePrefix", appSettings.getImagePrefix());
            intent.putExtra("applicationPackage", appSettings.getPackageName());
            intent.putExtra("postId", post.getId());
            intent.putExtra("textToShare", toPlainText(post.getText()));
            intent.putExtra("isUA", isUa);

            // The result comes back to PostActivity under REQUEST_FULLSCREEN_IMAGE.
            activity.startActivityForResult(intent, PostActivity.REQUEST_FULLSCREEN_IMAGE);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are
        // removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the index of the item's exact class in itemClasses, which has to stay below
        // getViewTypeCount for the list view to accept it.
        return itemClasses.indexOf(items.get(position).getClass());
    }

    @Override
    public int getViewTypeCount() {
        // One view type per entry in itemClasses.
        return itemClasses.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        ListItem item = items.get(position);
        // itemClasses and itemLayouts are parallel lists, so their order must stay aligned. The
        // lookup matches the exact class, so a subclass gives -1 and get(-1) throws.
        final int layout = itemLayouts.get(itemClasses.indexOf(item.getClass()));
        Object viewTag = null;

        if (PostHolder.LAYOUT == layout) {
            // A recycled view of another type, or one with no holder tag, is replaced by a fresh
            // inflation.
            if (view == null || !(view.getTag() instanceof PostHolder)) {
                view = inflater.inflate(layout, parent, false);
                viewTag = createPostHolder(view);
            } else {
                viewTag = view.getTag();
            }

            PostHolder holder = (PostHolder) viewTag;
            final ListPost listPost = (ListPost) item;
            // The ListPost carries only the id, so the post is read from the store again on every
            // bind.
            Post postData = postStore.postDao().getPost(listPost.getPostId());

            if (!postData.getText().isEmpty()) {
                // Formats non-empty text in the loaded copy before bindText and the action
                // listeners read it.
                postData.setText(TextFormatter.format(postData.getText()));
            }

            holder.date.setText(DateFormatter.format(postData.getDate()));

            // When comments are disabled, the button and count are hidden; otherwise the count
            // comes from a store query for this post.
            if (appSettings.getCommentConfig().isDisabled()) {
                holder.btnComment.setVisibility(View.GONE);
                holder.commentCount.setVisibility(View.GONE);
            } else {
                holder.commentCount.setText(String.valueOf(postStore.postDao().countComments(postData.getId())));
            }

            holder.likeCount.setText(String.valueOf(postData.getLike()));
            holder.btnFavorite.setSelected(isFavorite(postData.getId()));
            holder.btnLike.setSelected(isLiked(postData.getId()));
            holder.btnDislike.setSelected(isDisliked(postData.getId()));

            bindText(holder, postData.getText());

            // Images are set on postData before bindPostActions and bindImages, because the menu,
            // comment capture and grids all read postData.getImages().
            List<PostImg> images = postStore.postImages().getByPostId(postData.getId());
            postData.setImages(images);

            bindPostActions(holder, listPost, postData);
            bindImages(holder, postData);

            if (trackRecentPosts) {
                // For example, once this bind brings the queue to four ids, the oldest one is
                // passed to addPendingFlag and three stay queued.
                recentPostIds.add(postData.getId());
                if (recentPostIds.size() > 3) {
                    activity.addPendingFlag(recentPostIds.poll());
                }
            }
        } else if (AdHolder.LAYOUT == layout) {
            if (view == null || !(view.getTag() instanceof AdHolder)) {
                view = inflater.inflate(layout, parent, false);
                viewTag = createAdHolder(view);
            } else {
                viewTag = view.getTag();
            }

            AdHolder holder = (AdHolder) viewTag;
            bindAd(holder, (ListAd) item);
        } else if (GroupHolder.LAYOUT == layout) {
            if (view == null || !(view.getTag() instanceof GroupHolder)) {
                view = inflater.inflate(layout, parent, false);
                viewTag = createGroupHolder(view);
            } else {
                viewTag = view.getTag();
            }

            GroupHolder holder = (GroupHolder) viewTag;
            ListPostGroup group = (ListPostGroup) item;
            bindGroup(holder, group);
            // The label is filled with the number of post ids in the group.
            holder.btnSeenPosts.setText(activity.getString(R.string.btn_seen_posts, group.getPostIds().size()));
        } else {
            // A layout that matches none of the holders returns the view unchanged, without
            // setting a tag.
            return view;
        }

        // Storing the holder lets the next getView on this recycled view find it through the
        // instanceof checks.
        view.setTag(viewTag);
        return view;
    }
}
