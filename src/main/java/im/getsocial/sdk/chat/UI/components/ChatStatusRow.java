/*
 * Shows one line naming who is typing in a chat, built from status messages. addStatus keeps each
 * message whose type is "status" in a list and redraws at once. While the row is attached to a
 * window, a single-thread scheduler fires every 2000 ms and posts a StatusRefresher, which drops
 * messages past their timeout and then calls updateView. Because of that posting, the list is
 * purged and drawn on the UI thread. The row hides itself whenever it has no statuses, and
 * detaching cancels the schedule and shuts its executor down.
 */
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.chat.ChatMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ChatStatusRow extends LinearLayout
{
    /**
     * Up to this many statuses are named one by one; past it, the first three are named and the
     * rest are only counted.
     */
    private static final int USER_THRESHOLD = 3;

    /**
     * Milliseconds between purges, so an expired status can stay on screen for up to this long
     * after its timeout.
     */
    private static final int STATUS_INVALIDATION_PERIOD = 2000;

    private TextView statusTextView;

    /**
     * Null until the first status arrives. Entries keep arrival order, which is the order the
     * names appear in, and are not merged, so two statuses from one sender give two names.
     */
    private ArrayList<ChatMessage> statusMessages;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> scheduledFuture;

    public ChatStatusRow(Context context)
    {
        super(context);

        // AbsListView params suit a child of a list view: full width, and as tall as the text.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        setOrientation(LinearLayout.HORIZONTAL);

        statusTextView = new TextView(context);

        addView(statusTextView);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Purging runs only while attached, and the timer and its thread end on detach. The first
        // run happens immediately (initial delay 0).
        invalidateStatusMessages();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Null if the row was never attached, so there is nothing to stop; each attach builds a
        // fresh executor and future.
        if (scheduledFuture != null)
        {
            scheduledFuture.cancel(true);
            executor.shutdown();
        }
    }

    public void addStatus(ChatMessage statusMessage)
    {
        // Other message types are ignored. iterateAndRemoveOutdatedStatuses depends on this when
        // it casts every entry's content to StatusContent.
        if (statusMessage.getType().equals("status"))
        {
            if (statusMessages == null)
            {
                statusMessages = new ArrayList<>();
            }
            statusMessages.add(statusMessage);
            // Redraws at once rather than waiting up to 2000 ms for the next timer tick.
            updateView();
        }
    }

    private void invalidateStatusMessages()
    {
        // The timer thread only posts the refresher, so the list and the views are used on the UI
        // thread alone.
        final StatusRefresher refresher = new StatusRefresher(this);
        // A new executor on each attach, because the previous one was shut down on detach and
        // cannot be reused.
        executor = Executors.newSingleThreadScheduledExecutor();
        scheduledFuture = executor.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                post(refresher);
            }
        }, 0, STATUS_INVALIDATION_PERIOD, TimeUnit.MILLISECONDS);
    }

    final void iterateAndRemoveOutdatedStatuses()
    {
        if (statusMessages != null)
        {
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the list.
            Iterator<ChatMessage> iterator = statusMessages.iterator();
            while (iterator.hasNext())
            {
                ChatMessage statusMessage = iterator.next();
                ChatMessage.StatusContent statusContent = (ChatMessage.StatusContent) statusMessage.getContent();
                // timeout is in seconds, timestamps in milliseconds
                if (new Date().getTime() > statusContent.getTimestamp() + statusContent.getTimeout() * 1000)
                {
                    // Example: timestamp 10000 and timeout 5 expire at 15000, so any purge after
                    // that moment drops the entry.
                    iterator.remove();
                }
            }
        }
    }

    final void updateView()
    {
        // GONE rather than INVISIBLE, so a row with no statuses takes no space.
        if (statusMessages != null && statusMessages.size() > 0)
        {
            setVisibility(View.VISIBLE);
            statusTextView.setText(getStatusText(statusMessages));
        } else
        {
            setVisibility(View.GONE);
        }
    }

    /**
     * Expects a non-empty list, which updateView ensures; names are the senders' display names in
     * list order.
     */
    public String getStatusText(List<ChatMessage> statusMessages)
    {
        StringBuilder builder = new StringBuilder();
        if (statusMessages.size() <= USER_THRESHOLD)
        {
            if (statusMessages.size() == 1)
            {
                // One status gives "A is typing".
                builder.append(statusMessages.get(0).getSender().getDisplayName());
                builder.append(" is typing");
            } else
            {
                // All names but the last, with commas between them and none after the
                // second-to-last: two statuses give "A and B are typing", three give "A, B and C
                // are typing".
                for (int i = 0; i < statusMessages.size() - 1; i++)
                {
                    ChatMessage chatMessage = statusMessages.get(i);
                    builder.append(chatMessage.getSender().getDisplayName());
                    if (i != statusMessages.size() - 2)
                    {
                        builder.append(", ");
                    }
                }
                builder.append(" and ");
                builder.append(statusMessages.get(statusMessages.size() - 1).getSender().getDisplayName());
                builder.append(" are typing");
            }
        } else
        {
            // Four or more: the first three names, then a count of the rest. Five statuses give
            // "A, B, C and 2 others are typing"; four give "A, B, C and 1 others are typing".
            for (int i = 0; i < 2; i++)
            {
                ChatMessage chatMessage = statusMessages.get(i);
                builder.append(chatMessage.getSender().getDisplayName());
                builder.append(", ");
            }
            ChatMessage chatMessage = statusMessages.get(2);
            builder.append(chatMessage.getSender().getDisplayName());
            builder.append(" and ");
            builder.append(statusMessages.size() - 3);
            builder.append(" others are typing");
        }
        return builder.toString();
    }
}
