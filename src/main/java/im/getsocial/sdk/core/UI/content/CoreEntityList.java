/*
 * Shows a server-loaded list of entities for one guid and list type, optionally headed by an
 * invite row. load fetches the list through GetCoreEntityList and stores it in entities;
 * updateItems rebuilds the adapter rows from that list and the invite flag, so either one can
 * change first. A tap on an entity row goes to the selection listener, a tap on the invite row
 * goes to the SDK's invite handler, and closing the screen reports a cancel. setGuid and
 * setListType must come before the first load, which onResume starts only once the list is needed.
 */
package im.getsocial.sdk.core.UI.content;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.UI.components.InviteRow;
import im.getsocial.sdk.core.UI.components.ListAdapter;
import im.getsocial.sdk.core.UI.components.OverscrollingListView;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Internet;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of entities (the users someone follows, or who like an activity), each with its avatar
 * and name, loaded when the screen is first shown. With the invite button on, an invite row
 * heads the list.
 */
public class CoreEntityList extends ContentView {
    private static final String TAG = CoreEntityList.class.getSimpleName();

    private final ListAdapter adapter = new ListAdapter();
    /**
     * Read by load, so it must be set before the first onResume or a reloading setListType call.
     */
    private String guid;
    private GetCoreEntityList.EntityListType listType;
    private boolean showInviteButton;
    private OnCoreEntitySelectedListener onCoreEntitySelectedListener;
    /**
     * Null until a load succeeds; an empty list means loaded with no rows, and a failure leaves it
     * null so the next onResume retries.
     */
    private List<CoreEntity> entities;
    /**
     * Stops onResume from starting a second load while one is running.
     */
    private boolean loading;

    public CoreEntityList(Context context) {
        super(context);
        // No header and no overscroll action, so this behaves as a plain list.
        OverscrollingListView listView = new OverscrollingListView(context, null, null);
        // Height 0 with weight 1 lets the list take the height left over by the other views.
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        // A transparent cache hint keeps rows from being painted over in a solid colour while
        // scrolling.
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setAdapter(adapter);
        addStaticView(listView);
        adapter.setOnItemClickListener(new ListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ListAdapter.Item item) {
                if (item instanceof EntityItem) {
                    if (onCoreEntitySelectedListener != null) {
                        onCoreEntitySelectedListener.onCoreEntitySelected(((EntityItem) item).entity);
                    }
                } else {
                    // Only the invite row reaches here, as the list holds no other item type.
                    GetSocial.getInstance().onInviteButtonClickListenerIntent(PluginUtils.Source.ChatRoomList);
                }
            }
        });
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * With reload true the list is fetched again at once; otherwise it is fetched when first
     * shown.
     */
    public void setListType(GetCoreEntityList.EntityListType listType, boolean reload) {
        this.listType = listType;
        if (reload) {
            load();
        }
    }

    public void setShowInviteButton(boolean showInviteButton) {
        this.showInviteButton = showInviteButton;
        // Rebuilds at once, so the invite row can appear before the entities have loaded.
        updateItems();
    }

    public void setOnCoreEntitySelectedListener(OnCoreEntitySelectedListener onCoreEntitySelectedListener) {
        this.onCoreEntitySelectedListener = onCoreEntitySelectedListener;
    }

    @Override
    public void onResume() {
        // Loads only the first time the screen is shown, or after a failed load, and never while a
        // load is running.
        if (entities == null && !loading) {
            load();
        }
    }

    @Override
    public void onClose() {
        if (onCoreEntitySelectedListener != null) {
            onCoreEntitySelectedListener.onCancel();
        }
    }

    private void load() {
        loading = true;
        setLoading(true);
        GetCoreEntityList operation = new GetCoreEntityList();
        operation.guid = guid;
        operation.type = listType;
        operation.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                loading = false;
                setLoading(false);
                entities = ((GetCoreEntityList) operation).entities;
                updateItems();
            }

            @Override
            protected void onFailure(OperationBase operation) {
                loading = false;
                setLoading(false);
                Log.e(TAG, "Could not load the %s list of %s", listType, guid);
                // The error shown depends on connectivity at failure time: no connection gives
                // NoInternetConnection, otherwise a generic error.
                ErrorManager.error(getContext(), Internet.isConnected() ? ErrorManager.Error.GenericErrorOccurred : ErrorManager.Error.NoInternetConnection);
            }
        });
        OperationHandler.getInstance().execute(operation);
    }

    private void updateItems() {
        List<ListAdapter.Item> items = new ArrayList<>();
        if (showInviteButton) {
            // The invite row always comes first, followed by the entities in the order received.
            items.add(new InviteItem());
        }
        if (entities != null) {
            for (CoreEntity entity : entities) {
                items.add(new EntityItem(entity));
            }
        }
        adapter.setItems(items);
    }

    @Override
    protected String getNameForAnalytics() {
        // Any other type, null included, reports as following.
        return listType == GetCoreEntityList.EntityListType.LIKERS ? "likers" : "following";
    }

    public interface OnCoreEntitySelectedListener {
        void onCoreEntitySelected(CoreEntity entity);

        void onCancel();
    }

    private static class InviteItem extends ListAdapter.Item {
        @Override
        public View getView(View convertView, ViewGroup parent) {
            // An invite row never changes, so a recycled one is returned as it is.
            if (convertView instanceof InviteRow) {
                return convertView;
            }
            InviteRow row = new InviteRow(parent.getContext());
            row.setTitle(Localisation.getLanguageStrings().InviteFriends);
            row.setImageUrl(null);
            return row;
        }
    }

    private static class EntityItem extends ListAdapter.Item {
        final CoreEntity entity;

        EntityItem(CoreEntity entity) {
            this.entity = entity;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            // convertView is ignored: a new row is built for every bind, with its avatar loaded
            // afresh.
            Context context = parent.getContext();
            // Scaled 10 is used for the row padding on all sides and for the gap between the
            // avatar and the name.
            int margin = GetSocial.getConfiguration().scaleHardcodedValue(10);
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            row.setPadding(margin, margin, margin, margin);
            AvatarView avatar = new AvatarView(context);
            // A null or empty URL skips loading and leaves the AvatarView as created.
            if (entity.getAvatarUrl() != null && !entity.getAvatarUrl().isEmpty()) {
                avatar.loadFromUrl(entity.getAvatarUrl());
            }
            row.addView(avatar, new LinearLayout.LayoutParams(AvatarView.getAvatarWidth(), AvatarView.getAvatarHeight()));
            TextView name = new TextView(context);
            Utilities.setTextStyle(name, GetSocial.getConfiguration().getTextStyle("entity-name.text-style"));
            name.setText(entity.getDisplayName());
            // Width 0 with weight 1 gives the name all the width left after the avatar.
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            nameParams.leftMargin = margin;
            row.addView(name, nameParams);
            return row;
        }
    }
}
