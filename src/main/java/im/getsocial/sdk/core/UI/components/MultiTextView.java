package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.configuration.TextStyle;

import java.util.ArrayList;

/**
 * Draws several styled texts word by word. It wraps at spaces and shrinks every text while the
 * line count exceeds maxLines.
 */
public class MultiTextView extends View {

  public MultiTextView(Context context) {
    super(context);

    this.init();
  }

  public void init() {
    // Init for sprite drawing
    badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    badgeContainerRectF = new RectF();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Get the provided dimensions.  It's ok if they are 0- we just need this for later.
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // Each measure starts from the sizes the texts were added with, so an earlier narrow measure
    // does not keep them shrunk.
    for (Text text : texts) {
      text.restore();
    }

    // Calculate the width of the text as though it was all on one line.
    int width = 0;

    width += this.getPaddingLeft() + this.getPaddingRight();

    // The one-line width is every word plus one space per word, with the trailing space removed
    // after the loop. Widths 40 and 30 with space 5 give 5*2 + 70 - 5 = 75, plus padding.
    for (Text text : texts) {
      spaceWidth = text.spaceWidth;

      // We need a space between each word
      width += spaceWidth * text.words.length;

      // Add the rest of the word widths
      for (int wordWidth : text.wordWidths) {
        width += wordWidth;
      }
    }

    // Remove the last space
    width -= spaceWidth;

    if (badgeBitmap != null) {
      width += BADGE_SIZE + BADGE_RIGHT_MARGIN; // Icon + margin
    }

    switch (widthMode) {
      case MeasureSpec.UNSPECIFIED:
        break; // Don't limit the width
      case MeasureSpec.AT_MOST:
        // Limit the width according to the given maximum
        width = Math.min(width, widthSize);
        break;
      case MeasureSpec.EXACTLY:
        // Set the width to be exactly that specified
        width = widthSize;
        break;
    }

    // Leave room for the badge in the available line width
    if (badgeBitmap != null) {
      // availableWidth is the width the wrap uses: the measured width minus padding, and also
      // minus badge and margin when a badge is set.
      availableWidth = width - this.getPaddingLeft() - this.getPaddingRight() - BADGE_SIZE - BADGE_RIGHT_MARGIN; // Sub Icon widht + margin
    } else {
      availableWidth = width - this.getPaddingLeft() - this.getPaddingRight();
    }

    // We keep decreasing text sizes until we get something that is good enough. This way we keep shrinking while
    // the text is too wide and 'relayout' it with the new size.
    relayout:
    while (true) {
      // Clear the array of baselines and line widths.
      lineMaximumStrokes.clear();
      lineWidths.clear();
      lineHeights.clear();
      lineMaxStroke = 0;
      lineWidth = 0;
      lineHeight = 0;
      spaceWidth = 0;
      int lastSpace = 0;

      // Greedy wrap: each word adds the space before it. A word that does not fit starts a new
      // line, and a word wider than availableWidth still gets a line of its own (the first word
      // never leaves an empty line before it); it is never split. Stored widths drop the last
      // space, so words of 40 and 30 with space 5 record 75.
      for (Text text : texts) {
        text.foreground.getFontMetrics(fontMetrics);

        spaceWidth = text.spaceWidth;

        for (int wordWidth : text.wordWidths) {
          // New line?
          if (lineWidth > 0 && lineWidth + wordWidth > availableWidth) {
            lineMaximumStrokes.add(lineMaxStroke);
            lineWidths.add(lineWidth - lastSpace);
            lineHeights.add(lineHeight);

            lineMaxStroke = (int) text.strokeSize;
            lineWidth = spaceWidth + wordWidth;
            // Line height is the font's top-to-bottom height plus the largest stroke on that line.
            lineHeight = (int) (-fontMetrics.top + fontMetrics.bottom) + lineMaxStroke;
            lastSpace = spaceWidth;
          } else {
            lineMaxStroke = Math.max(lineMaxStroke, (int) text.strokeSize);

            lastSpace = spaceWidth;
            lineWidth = spaceWidth + lineWidth + wordWidth;


            lineHeight = Math.max(lineHeight, (int) (-fontMetrics.top + fontMetrics.bottom) + lineMaxStroke);
          }
        }
      }

      // Register the final line
      lineMaximumStrokes.add(lineMaxStroke);
      lineWidths.add(lineWidth - lastSpace);
      lineHeights.add(lineHeight);

      // If we used too many lines, we shrink every text and try again, unless one of them can't shrink anymore.
      if (lineWidths.size() > this.maxLines) {
        boolean allShrunk = true;
        for (Text text : texts) {
          // The loop stops at the first text that cannot shrink; texts before it in the list have
          // already shrunk in this round.
          if (!text.shrink()) {
            allShrunk = false;
            break;
          }
        }
        if (allShrunk) {
          continue relayout;
        }
      }

      break;
    }

    // Compute the total height of all the lines.
    totalLineHeight = 0;

    for (Integer lineHeight : lineHeights) {
      totalLineHeight += lineHeight;
    }

    // Height is the sum of all line heights plus vertical padding, before the mode is applied.
    int height = totalLineHeight + this.getPaddingTop() + this.getPaddingBottom();

    switch (heightMode) {
      case MeasureSpec.UNSPECIFIED:
        break; // Don't limit the height
      case MeasureSpec.AT_MOST:
        // Limit the height according to the given maximum
        height = Math.min(height, heightSize);
        break;
      case MeasureSpec.EXACTLY:
        // Set the height to be exactly that specified
        height = heightSize;
        break;
    }

    setMeasuredDimension(width, height);
  }

  @Override
  protected void onDraw(Canvas deviceCanvas) {
    // Background respect
    Drawable back = getBackground();
    if (back != null) {
      back.draw(deviceCanvas);
    }

    // Index of the current line and the width drawn on it so far.
    int line = 0;
    int lineWidth = 0;

    // Xpos, ypos in pure pixels
    int currPosX = calculateXOffset(line);
    int currPosY = calculateYOffset(line);

    // Iterate through all the texts that construct our multitext
    for (Text text : texts) {
      text.foreground.getFontMetrics(fontMetrics);
      spaceWidth = text.spaceWidth;

      // Iterate through all the words of each text
      for (int i = 0; i < text.words.length; i++) {
        String word = text.words[i];
        int w = text.wordWidths[i];

        // If on the next line, wrap horizontally and set the next baseline point.
        if (lineWidth + w > lineWidths.get(line) && 1 + line < lineWidths.size()) {
          line++;
          lineWidth = 0;
          // Reposition Xpos/Ypos
          currPosX = calculateXOffset(line);
          currPosY = calculateYOffset(line);
        }

        lineWidth += (w + spaceWidth);

        // Check if we have an icon
        int xPos = 0;

        if (badgeBitmap != null) {
          // With a badge, words shift right by half of badge size plus margin.
          xPos = (BADGE_SIZE + BADGE_RIGHT_MARGIN) / 2;
        }

       // fontMetrics.bottom shows how deep are roots of the letters (empty space below base line), so we want to negate it as we draw up from the baseline

        if (text.background != null) {
          // Both paints use Align.CENTER, so x is the word's centre. The stroke pass is drawn
          // first, shifted by the stroke offsets, so the fill lands on top.
          deviceCanvas.drawText(word, currPosX + xPos + w / 2 + text.strokeXOffset, currPosY - fontMetrics.bottom + text.strokeYOffset, text.background);
        }

        deviceCanvas.drawText(word, currPosX + xPos + w / 2, currPosY - fontMetrics.bottom, text.foreground);

        // Update position
        currPosX += (w + spaceWidth);
      }
    }

    // check if we have badge icon to draw
    if (badgeBitmap != null) {

      // The badge is placed from the leftmost start among the lines drawn and centred vertically
      // in the view.
      int iconXPos = Integer.MAX_VALUE;
      for (int i = 0; i <= line; i++) {
        iconXPos = Math.min(calculateXOffset(i), iconXPos);
      }

      iconXPos += (BADGE_SIZE + BADGE_RIGHT_MARGIN) / 2;

      // Calculate start posY
      int badgePosYStart = getHeight() / 2 - BADGE_SIZE / 2;
      int badgePosYEnd = badgePosYStart + BADGE_SIZE;

      // Rect for drawing and measuring
      int badgePosXStart = iconXPos - BADGE_SIZE / 2 - BADGE_RIGHT_MARGIN;
      int badgePosXEnd = badgePosXStart + BADGE_SIZE;
      badgeContainerRectF.set(badgePosXStart, badgePosYStart, badgePosXEnd, badgePosYEnd);

      // Draw Icon
      deviceCanvas.drawBitmap(badgeBitmap, null, badgeContainerRectF, badgePaint);
    }

  }

  // Text related members.
  private int availableWidth;
  private int spaceWidth;

  private ArrayList<Text> texts = new ArrayList<Text>();

  private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
  // Related to the view overall.
  private int gravity = Gravity.LEFT;
  private int maxLines = Integer.MAX_VALUE;
  private int totalLineHeight;
  // Related to (and changed during) the layout of the text.
  private ArrayList<Integer> lineMaximumStrokes = new ArrayList<Integer>();
  private ArrayList<Integer> lineWidths = new ArrayList<Integer>();
  private ArrayList<Integer> lineHeights = new ArrayList<Integer>();
  private int lineWidth, lineMaxStroke, lineHeight;
  // Icon related previous metrics
  private Bitmap badgeBitmap;
  // Icon related paint
  private Paint badgePaint;
  RectF badgeContainerRectF;

  /**
   * Badge size and margin are 8 and 12, scaled by the configuration and fixed once when the class
   * loads.
   */
  private static final int BADGE_SIZE = GetSocial.getConfiguration().scaleHardcodedValue(8);
  private static final int BADGE_RIGHT_MARGIN = GetSocial.getConfiguration().scaleHardcodedValue(12);

  /**
   * Takes effect at the next measure or draw; no relayout is requested here.
   */
  public void setGravity(int gravity) {
    this.gravity = gravity;
  }

  /**
   * Only read in onMeasure. A value of 0 or less makes every measure shrink each text as far as it
   * can.
   */
  public void setMaxLines(int maxLines) {
    this.maxLines = maxLines;
  }

  /**
   * Calculates the x offset of a line so it can be aligned correctly with respect to the layout.
   */
  private int calculateXOffset(int line) {
    int xOffset = 0;
    if (lineWidths.size() == 0) {
      xOffset += this.getPaddingLeft();
    } else {
      // Calculate the left offset.
      int lineWidth = lineWidths.get(line);
      switch (this.gravity) {
        case Gravity.CENTER:
        case Gravity.CENTER_HORIZONTAL:
          xOffset = (this.getWidth() - lineWidth) / 2;
          break;
        case Gravity.RIGHT:
        case Gravity.END:
          xOffset = this.getWidth() - this.getPaddingRight() - lineWidth;
          break;
        case Gravity.LEFT:
        case Gravity.START:
        default:
          xOffset += this.getPaddingLeft();
          break;
      }
    }
    return xOffset;
  }

  /**
   * Calculates the y offset of a line so it can be aligned correctly with respect to the layout.
   */
  private int calculateYOffset(int line) {
    int yOffset = 0;
    if (lineHeights.size() == 0) {
      yOffset += this.getPaddingTop();
    } else {
      for (int i = 0; i <= line; i++) {
        yOffset += lineHeights.get(i);
      }

      int usedPaddingTop = this.getPaddingTop();

      // Now use the gravity to work out where the current line's baseline should be.
      yOffset = yOffset - lineMaximumStrokes.get(0) / 2;
      switch (this.gravity) {
        case Gravity.CENTER:
        case Gravity.CENTER_VERTICAL:
          yOffset += usedPaddingTop + (this.getMeasuredHeight() - usedPaddingTop - this.getPaddingBottom() - totalLineHeight) / 2;
          break;
        case Gravity.BOTTOM:
          yOffset += this.getMeasuredHeight() - this.getPaddingBottom() - totalLineHeight;
          break;
        case Gravity.TOP:
        default:
          yOffset += this.getPaddingTop();
          break;
      }
    }

    return yOffset;
  }

  /**
   * Add text to our multi text array list
   *
   * @param text      - the text to add; empty text is ignored
   * @param textStyle - the style used to draw the text
   */
  public void addText(String text, TextStyle textStyle) {
    // A null text throws NullPointerException here; an empty one adds nothing and requests no
    // layout.
    if (text.isEmpty()) {
      return;
    }

    texts.add(new Text(
            text,
            textStyle.getTypeface(),
            textStyle.getTextSizeInPixels(),
            textStyle.getTextColor(),
            textStyle.getStrokeColor(),
            (int)textStyle.getStrokeSize(),
            (int)textStyle.getStrokeXOffset(),
            (int)textStyle.getStrokeYOffset()));
    requestLayout();
    this.invalidate();
  }

  public void setBadge(Bitmap bitmap) {
    this.badgeBitmap = bitmap;
    requestLayout();
    this.invalidate();
  }

  public String getText() {
    String result = "";

    if (texts != null && texts.size() != 0) {
      StringBuilder sb = new StringBuilder();
      for (Text text : texts) {
        // Words of one text are joined with single spaces; separate texts are appended with
        // nothing between them.
        sb.append(TextUtils.join(" ", text.getWords()));
      }
      result = sb.toString();
    }

    return result;
  }

  public void clear() {
    texts.clear();
    requestLayout();
    this.invalidate();
  }

  // Subclasses.
  class Text {
    public String[] getWords() {
      return words;
    }

    public Text(String text,
                Typeface typeface,
                int textSizeInPixels,
                int textColor,
                int strokeColor,
                int strokeSize,
                int strokeXOffset,
                int strokeYOffset) {
      this.initialTextSize = textSizeInPixels;
      this.initialStrokeSize = strokeSize;
      this.initialStrokeXOffset = strokeXOffset;
      this.initialStrokeYOffset = strokeYOffset;
      this.textSize = textSizeInPixels;
      this.strokeSize = strokeSize;
      this.strokeXOffset = strokeXOffset;
      this.strokeYOffset = strokeYOffset;

      this.foreground = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.foreground.setTextAlign(Paint.Align.CENTER);
      this.foreground.setTypeface(typeface);
      this.foreground.setColor(textColor);

      // The stroke paint exists only for a non-zero stroke size; onDraw skips the stroke pass when
      // it is null.
      if (strokeSize != 0) {
        this.background = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.background.setTextAlign(Paint.Align.CENTER);
        this.background.setStyle(Paint.Style.STROKE);
        this.background.setTypeface(typeface);
        this.background.setColor(strokeColor);
      }
      // Splitting on single spaces turns runs of spaces into empty words, each measured as twice
      // the stroke size; split drops trailing spaces.
      this.words = text.split(" ");
      this.wordWidths = new int[this.words.length];

      this.update();
    }

    private boolean shrink() {
      // Post-increment: the first 10 calls after a restore shrink, and every later call returns
      // false and changes nothing.
      if (shrinkCounter++ < SHRINK_MAX_TIMES) {
        this.textSize *= SHRINK_MULTIPLIER;
        this.strokeSize *= SHRINK_MULTIPLIER;
        this.strokeXOffset *= SHRINK_MULTIPLIER;
        this.strokeYOffset *= SHRINK_MULTIPLIER;

        this.update();

        return true;
      }

      return false;
    }

    private void restore() {
      this.shrinkCounter = 0;
      this.textSize = this.initialTextSize;
      this.strokeSize = this.initialStrokeSize;
      this.strokeXOffset = this.initialStrokeXOffset;
      this.strokeYOffset = this.initialStrokeYOffset;

      this.update();
    }

    private void update() {
      this.foreground.setTextSize(this.textSize);
      if (this.background != null) {
        this.background.setTextSize(this.textSize);
        this.background.setStrokeWidth(this.strokeSize);
      }

      // The stroke measures from only the centre, so we have to add it all around.
      this.spaceWidth = (int) (this.foreground.measureText(" ") - this.strokeSize);

      // Word widths include the stroke on both sides, so a 50-pixel word with stroke 2 measures
      // 54. The space loses one stroke width, so 6 becomes 4.
      for (int i = 0; i < this.words.length; i++) {
        this.wordWidths[i] = (int) (this.foreground.measureText(this.words[i]) + this.strokeSize * 2);
      }
    }

    // Text related members.
    private int spaceWidth;
    private Paint foreground;
    private Paint background;
    private String[] words;
    private int[] wordWidths;
    private float strokeSize;
    private float strokeXOffset;
    private float strokeYOffset;
    private float textSize;
    private final int initialTextSize;
    private final int initialStrokeSize;
    private final int initialStrokeXOffset;
    private final int initialStrokeYOffset;
    private int shrinkCounter = 0;
    private static final float SHRINK_MULTIPLIER = 0.95f;
    private static final int SHRINK_MAX_TIMES = 10;
  }
}
