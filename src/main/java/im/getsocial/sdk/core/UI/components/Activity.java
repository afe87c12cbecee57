/*
 * Shows one activity as a horizontal row: the avatar on the left, then a vertical body with name,
 * text, an optional image and a line of three action texts. The constructor builds and wires the
 * views once. setActivity fills them from an activity entity and its owner, likes and comments
 * summaries, and can be called again to reuse the row. commentsViewBehaviour calls setActivity
 * again after a like toggle. It uses the stored activity field to ignore toggles for an activity
 * the row no longer shows.
 */
package im.getsocial.sdk.core.UI.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.strings.LanguageStrings;
import im.getsocial.sdk.core.strings.Localisation;

import com.squareup.picasso.Picasso;

/**
 * One activity as a row: the owner's avatar, name and text, the activity's image when it has
 * one, then its likes count, the like button and its comments count. The avatar goes to the
 * host's avatar hooks, the likes count opens the likers list, the like button toggles the like
 * and the comments count opens the activity's own comments screen on the given ContentView.
 */
@SuppressLint("ViewConstructor")
public class Activity extends LinearLayout {
  /**
   * Static, so one drawable is shared by every row as the image placeholder.
   */
  static final Drawable PlaceholderActivityImageDrawable = new ColorDrawable(Color.LTGRAY);

  im.getsocial.sdk.core.resources.entities.Activity activity;
  CoreEntity owner;
  im.getsocial.sdk.core.resources.entities.Activity.LikesSummary likes;
  /**
   * How the row follows a like toggled from it: it shows the activity's new likes, unless the
   * list has given the row another activity meanwhile.
   */
  final im.getsocial.sdk.core.resources.entities.Activity.OnLikeToggledListener commentsViewBehaviour = toggled -> {
    // Reference comparison: the toggled activity must be the very object this row holds now.
    if (toggled == activity) {
      setActivity(toggled);
    }
  };

  final AvatarView avatar;
  final TextView name;
  final TextView text;
  final ImageView image;
  final TextView likesCount;
  final TextView likeButton;
  final TextView commentsCount;

  public Activity(Context context, ContentView contentView) {
    super(context);
    // Scaled once and used for both the row's padding and the avatar's right margin.
    int margin = GetSocial.getConfiguration().scaleHardcodedValue(10);
    setPadding(margin, margin, margin, margin);

    avatar = new AvatarView(context);
    avatar.setOnClickListener(new OwnerAvatarClickListener(this));
    LayoutParams avatarParams = new LayoutParams(AvatarView.getAvatarWidth(), AvatarView.getAvatarHeight());
    avatarParams.rightMargin = margin;
    addView(avatar, avatarParams);

    LinearLayout body = new LinearLayout(context);
    body.setOrientation(VERTICAL);
    // Width 0 with weight 1 lets the body fill the row beside the fixed-size avatar.
    addView(body, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
    name = addText(body, "entity-name.text-style");
    text = addText(body, "content.text-style");
    image = new ImageView(context);
    image.setVisibility(GONE);
    // Full width with a fixed scaled height; the image stays hidden until setActivity finds an
    // image URL.
    body.addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, GetSocial.getConfiguration().scaleHardcodedValue(120)));

    LinearLayout actions = new LinearLayout(context);
    body.addView(actions);
    likesCount = addText(actions, "timestamp.text-style");
    // Each click listener is attached once and given this row; setActivity never replaces them.
    likesCount.setOnClickListener(new LikersClickListener(this, contentView));
    likeButton = addText(actions, "timestamp.text-style");
    likeButton.setOnClickListener(new ToggleLikeClickListener(this));
    commentsCount = addText(actions, "timestamp.text-style");
    commentsCount.setOnClickListener(new ShowActivityClickListener(this, contentView));
  }

  private TextView addText(LinearLayout parent, String textStyle) {
    TextView textView = new TextView(getContext());
    Utilities.setTextStyle(textView, GetSocial.getConfiguration().getTextStyle(textStyle));
    // The right padding spaces the three action texts apart on their line.
    textView.setPadding(0, 0, GetSocial.getConfiguration().scaleHardcodedValue(12), 0);
    parent.addView(textView);
    return textView;
  }

  /**
   * Shows the given activity; a row can be given another one when the list reuses it.
   */
  public void setActivity(im.getsocial.sdk.core.resources.entities.Activity activity) {
    this.activity = activity;
    owner = activity.getOwner();
    likes = activity.getLikesSummary();
    LanguageStrings strings = Localisation.getLanguageStrings();

    if (owner != null) {
      // A null or empty avatar URL skips the load.
      if (!TextUtils.isEmpty(owner.getAvatarUrl())) {
        avatar.loadFromUrl(owner.getAvatarUrl());
      }
      name.setText(owner.getDisplayName());
    }
    text.setText(activity.getText());
    image.setVisibility(activity.hasImageUrl() ? VISIBLE : GONE);
    if (activity.hasImageUrl()) {
      // Cancelling first stops an earlier load into this ImageView, so a reused row does not later
      // receive the previous activity's image.
      Picasso.with(getContext()).cancelRequest(image);
      // Loads the image URL with "_thumbnail" appended; the shared placeholder shows until the
      // thumbnail arrives.
      Picasso.with(getContext()).load(activity.getImageUrl() + "_thumbnail").placeholder(PlaceholderActivityImageDrawable).into(image);
    }
    // Example: 1 like shows "1 " followed by ViewLikeLink, while 0 or 3 likes use ViewLikesLink.
    likesCount.setText(likes.getNumberOfLikes() + " " + (likes.getNumberOfLikes() == 1 ? strings.ViewLikeLink : strings.ViewLikesLink));
    // The button offers the opposite of the current state, so UnlikeButton shows when the activity
    // is liked by me.
    likeButton.setText(likes.isLikedByMe() ? strings.UnlikeButton : strings.LikeButton);
    int comments = activity.getCommentsSummary().getNumberOfComments();
    // Same singular rule as likes: exactly 1 comment uses ViewCommentLink, and any other count
    // uses ViewCommentsLink.
    commentsCount.setText(comments + " " + (comments == 1 ? strings.ViewCommentLink : strings.ViewCommentsLink));
  }
}
