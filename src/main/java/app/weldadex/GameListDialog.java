/*
 * Shows a bottom sheet with a four-column grid of games taken from
 * GameLauncher.getDefaultGameList; tapping a tile starts MiniGameActivity with that game's key and
 * closes the sheet. The adapter reads the list once, in its constructor. Each bind gives a tile
 * one of three looks: "brainin" gets a bundled icon, available games load their icon URL into the
 * icon view, and the rest load that URL as the tile background. Item ids come from each key's
 * hashCode, so RecyclerView can keep tiles stable.
 */
package app.weldadex;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.RequestManagers;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import game.webgame.MiniGameActivity;

import com.bumptech.glide.request.target.CustomViewTarget;

import java.util.ArrayList;

public class GameListDialog extends BottomSheetDialogFragment {

    public GameListDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onViewCreated casts this inflated root straight to RecyclerView, so the layout's root
        // view must be one.
        return inflater.inflate(live.hala.R.layout.fragment_more, container, false);
    }

    public static void show(FragmentActivity activity) {
        new GameListDialog().show(activity.getSupportFragmentManager(), "GameListDlg");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before the dialog is created, to take effect.
        setStyle(STYLE_NORMAL, live.hala.R.style.Theme_MaterialComponents_DayNight_BottomSheetDialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView rv = (RecyclerView) view;
        // Four columns, so ten games lay out as rows of 4, 4 and 2.
        rv.setLayoutManager(new GridLayoutManager(getContext(), 4));
        rv.setAdapter(new GameAdapter(this) {

            @Override
            protected void onGameClicked(String game) {
                MiniGameActivity.start(GameListDialog.this.getActivity(), game);
                GameListDialog.this.dismiss();
            }

        });
    }

    private abstract static class GameAdapter extends RecyclerView.Adapter {

        private final Fragment fragment;
        private final ArrayList items;
        private final LayoutInflater inflater;

        public GameAdapter(Fragment fragment) {

            this.fragment = fragment;
            inflater = fragment.getLayoutInflater();
            items = GameLauncher.getDefaultGameList();
            // Stable ids are the keys' hash codes, so the keys in the list are expected to be
            // distinct.
            setHasStableIds(true);
        }

        @Override
        public int getItemViewType(int position) {
            final String item = (String) items.get(position);
            // Both view types inflate the same layout; the split only keeps available and
            // unavailable tiles in separate recycle pools.
            if (GameLauncher.isGameAvailable(item)) {
                return 0;
            } else {
                return 1;
            }
        }


        @Override
        public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            final View view = inflater.inflate(live.hala.R.layout.sub_item_game_view, parent, false);
            final GameViewHolder gvh = new GameViewHolder(view);

            // The listener is set once per holder and looks up the position at click time, so a
            // recycled holder reports the game it now shows.
            view.setOnClickListener(v -> GameAdapter.this.onItemClick(gvh, v));

            return gvh;
        }

        @Override
        public long getItemId(int position) {
            return ((String) items.get(position)).hashCode();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((GameViewHolder) holder, position);
        }

        public void bindItem(GameViewHolder holder, int position) {

            final String gameName = (String) items.get(position);
            holder.title.setTextColor(GameLauncher.getTintColor(gameName));
            holder.title.setText(GameLauncher.getGameName(fragment.getContext(), gameName));

            // This key is checked before availability, so it gets the bundled drawable even if it
            // is available. Both views are cleared first, so an image load begun for an earlier
            // game on this recycled holder cannot overwrite them.
            if (TextUtils.equals("brainin", gameName)) {

                RequestManagers.with(this.fragment).clear(holder.icon);
                RequestManagers.with(this.fragment).clear(holder.background);

                holder.icon.setImageResource(live.hala.R.drawable.guess_e_bkg);
                holder.background.setBackgroundColor(GameLauncher.getPrimaryColor(gameName));

            } else if (GameLauncher.isGameAvailable(gameName)) {

                // The background may still have a load from the unavailable branch; clearing it
                // keeps that image from replacing the colour set below.
                RequestManagers.with(this.fragment).clear(holder.background);
                holder.background.setBackgroundColor(GameLauncher.getPrimaryColor(gameName));

                RequestManagers.with(this.fragment)
                        .load(GameLauncher.getGameIconUrl(gameName))
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                        .into(holder.icon);

            } else {
                RequestManagers.with(this.fragment).clear(holder.icon);

                // The icon stays empty, and the game's image is shown as the tile background
                // instead.
                holder.icon.setImageDrawable(null);

                // set default primary color
                holder.background.setBackgroundColor(GameLauncher.getPrimaryColor(gameName));

                RequestManagers.with(this.fragment)
                        .load(GameLauncher.getGameIconUrl(gameName))
                        .into(new CustomViewTarget(holder.background) {

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                // On failure the tile falls back to the plain primary colour.
                                this.getView().setBackgroundColor(GameLauncher.getPrimaryColor(gameName));
                            }

                            @Override
                            public void onResourceReady(Object resource, com.bumptech.glide.request.transition.Transition transition) {
                                final Drawable d = (Drawable) resource;
                                applyDrawable(d, transition);
                            }

                            // Leaves the current background in place when the load is cleared.
                            @Override
                            protected void onResourceCleared(Drawable placeholder) {
                            }

                            public void applyDrawable(Drawable d, com.bumptech.glide.request.transition.Transition transition) {
                                this.getView().setBackground(d);
                            }

                        });
            }
        }

        protected abstract void onGameClicked(String game);

        private void onItemClick(GameViewHolder holder, View v) {
            final int position = holder.getBindingAdapterPosition();
            // getBindingAdapterPosition returns -1 (NO_POSITION) while the holder has no adapter
            // position, for example during a removal, and such clicks are dropped.
            if (position >= 0) {
                onGameClicked((String) items.get(position));
            }
        }
    }

    private static class GameViewHolder extends RecyclerView.ViewHolder {

        public final TextView title;
        public final ImageView icon;
        public final View background;

        public GameViewHolder(View v) {
            super(v);
            // The item layout must hold views with the ids android.R.id.title, android.R.id.icon
            // and R.id.content.
            this.title = v.findViewById(android.R.id.title);
            this.icon = v.findViewById(android.R.id.icon);
            this.background = v.findViewById(live.hala.R.id.content);
        }
    }


}
