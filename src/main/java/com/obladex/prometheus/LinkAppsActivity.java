/*
 * Shows the list of apps a device button press can be linked to, with the press kind taken from
 * the launching intent's COMMAND_TYPE extra. buildAppList places the card for whichever app
 * already uses that press first. It adds the other app's card only if that app's command type is
 * not already "doublePress" or "triplePress". Cards are kept in a sparse array under fixed
 * indexes, so updates from the long-connection listener reach the right card. The activity is that
 * listener only between onCreate and onDestroy.
 */
package com.obladex.prometheus;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.LinearLayout;

import com.obladex.prometheus.enums.ButtonCommandAppOptions;
import com.obladex.prometheus.enums.MapEventOptions;
import com.obladex.prometheus.longconnection.LongConnectionHelper;
import com.obladex.prometheus.longconnection.SpotifyIntegrationHelper;
import com.obladex.prometheus.longconnection.YoIntegrationHelper;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.widgets.CardAppView;

import java.util.ArrayList;
import java.util.List;

public class LinkAppsActivity extends BaseFragmentActivity implements LongConnectionHelper.DataChangeListener {

    private LinearLayout appContainer;
    private String commandType;
    /**
     * Keyed by CARD_INDEX_YO and CARD_INDEX_SPOTIFY; a key is absent when that card was not built.
     */
    private SparseArray<CardAppView> cards;

    private static final int CARD_INDEX_SPOTIFY = 1;
    private static int CARD_INDEX_YO = 0;

    public LinkAppsActivity() {
        cards = new SparseArray<CardAppView>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_apps);
        setActionBar();
        // Registered before the cards exist, so onDataChange null-checks every card; onDestroy
        // clears it.
        LongConnectionHelper.getInstance().setDataChangeListener(this);
        setUpViews();
        UserEventManager.sharedInstance().logEvent("m_evlaria_devices_button_gallery");
    }

    @Override
    protected void onDestroy() {
        LongConnectionHelper.getInstance().setDataChangeListener(null);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A progress dialog is shown before the new intent is forwarded to
        // SpotifyIntegrationHelper.
        DialogUtils.alertProgress(this, R.string.loading_message);
        SpotifyIntegrationHelper.getInstance().onNewIntent(intent);
    }

    private void setActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);

        // Only the double-press and triple-press event ids set a title and commandType; any other
        // value leaves commandType unset for buildAppList.
        short commandType = getIntent().getShortExtra("COMMAND_TYPE", (short)-1);
        if (commandType == MapEventOptions.EVENT_ID_BUTTON_DOUBLE_PRESS) {
            getActionBar().setTitle(getResources().getString(R.string.double_press));
            this.commandType = "doublePress";
        } else if (commandType == MapEventOptions.EVENT_ID_BUTTON_TRIPLE_PRESS) {
            getActionBar().setTitle(getResources().getString(R.string.triple_press));
            this.commandType = "triplePress";
        }
    }

    private void setUpViews() {
        appContainer = (LinearLayout) findViewById(R.id.button_command_app_container);
        buildAppList();
    }

    private void buildAppList() {


        CardAppView cardApp = new CardAppView(this);
        String commandTypeDouble = YoIntegrationHelper.getInstance().getCommandType();
        String commandTypeTriple = SpotifyIntegrationHelper.getInstance().getCommandType();

        // A press already used by an app lists that app first; in the last branch neither helper
        // uses this press, so each app whose command type is not a press value gets a card.
        if (commandType.equals(commandTypeDouble)) {
            cardApp.setAppType(ButtonCommandAppOptions.YO);
            cardApp.setCommandType(commandType);
            appContainer.addView(cardApp);
            cards.append(CARD_INDEX_YO, cardApp);
            addDivider(cardApp, appContainer);

            if (!hasLinked(commandTypeTriple)) {
                CardAppView secondCard = new CardAppView(this);
                secondCard.setAppType(ButtonCommandAppOptions.SPOTIFY);
                appContainer.addView(secondCard);
                cards.append(CARD_INDEX_SPOTIFY, secondCard);
                addDivider(cardApp, appContainer);
                secondCard.setCommandType(commandType);
            }
        } else if (commandType.equals(commandTypeTriple)) {
            cardApp.setAppType(ButtonCommandAppOptions.SPOTIFY);
            cardApp.setCommandType(commandType);
            appContainer.addView(cardApp);
            cards.append(CARD_INDEX_SPOTIFY, cardApp);
            addDivider(cardApp, appContainer);

            if(!hasLinked(commandTypeDouble)){
                CardAppView secondCard = new CardAppView(this);
                secondCard.setAppType(ButtonCommandAppOptions.YO);
                secondCard.setCommandType(commandType);
                appContainer.addView(secondCard);
                cards.append(CARD_INDEX_YO, secondCard);
                addDivider(cardApp, appContainer);
            }
        } else {
            if(!hasLinked(commandTypeDouble)){
                cardApp = new CardAppView(this);
                cardApp.setAppType(ButtonCommandAppOptions.YO);
                // Cards are added to the container before addDivider, which reads the layout
                // params the container gives them.
                appContainer.addView(cardApp);
                cards.append(CARD_INDEX_YO, cardApp);
                addDivider(cardApp, appContainer);
                cardApp.setCommandType(commandType);
            }

            // In this branch the last card is added without a divider, so no bottom margin follows
            // the list.
            if(!hasLinked(commandTypeTriple)){
                cardApp = new CardAppView(this);
                cardApp.setAppType(ButtonCommandAppOptions.SPOTIFY);
                cards.append(CARD_INDEX_SPOTIFY, cardApp);
                appContainer.addView(cardApp);
                cardApp.setCommandType(commandType);
            }
        }
    }

    private boolean hasLinked(String appCommandType) {
        // Returns true only for the two press values, e.g. "doublePress" gives true and any other
        // string gives false.
        if (appCommandType.equals("doublePress") || appCommandType.equals("triplePress")) {
            return true;
        }
        return false;
    }

    @Override
    public void onDataChange(int dataType, Object data) {
        switch (dataType) {
            // Each case updates only cards that exist. Contacts and token changes also make the
            // other app's card refresh its status with false.
            case 0:
                if (cards.get(CARD_INDEX_YO) != null) {
                    cards.get(CARD_INDEX_YO).onYoTokenChange();
                }
                break;
            case LongConnectionHelper.YO_DATA_CHANGE_ERROR:
                if (cards.get(CARD_INDEX_YO) != null) {
                    cards.get(CARD_INDEX_YO).onYoError();
                }
                break;

            case LongConnectionHelper.YO_DATA_CHANGE_CONTACTS:
                ArrayList dataObj = (ArrayList) data;
                if (cards.get(CARD_INDEX_YO) != null) {
                    cards.get(CARD_INDEX_YO).onYoContactsChange(dataObj);
                }
                if (cards.get(CARD_INDEX_SPOTIFY) != null) {
                    cards.get(CARD_INDEX_SPOTIFY).refreshStatus(false);
                }
                break;

            case LongConnectionHelper.SPOTIFY_DATA_CHANGE_TOKEN:
                if (cards.get(CARD_INDEX_SPOTIFY) != null) {
                    cards.get(CARD_INDEX_SPOTIFY).onSpotifyTokenChange();
                }
                if (cards.get(CARD_INDEX_YO) != null) {
                    cards.get(CARD_INDEX_YO).refreshStatus(false);
                }
                break;

            case LongConnectionHelper.SPOTIFY_DATA_CHANGE_ERROR:
                if (cards.get(CARD_INDEX_SPOTIFY) != null) {
                    cards.get(CARD_INDEX_SPOTIFY).onSpotifyError();
                }
                break;

            case LongConnectionHelper.SPOTIFY_DATA_CHANGE_PLAYLIST:
                List playlists = (List) data;
                if (cards.get(CARD_INDEX_SPOTIFY) != null) {
                    cards.get(CARD_INDEX_SPOTIFY).onSpotifyPlayListChange(playlists);
                }
                break;

            default:
            break;
        }
    }

    private void addDivider(CardAppView convertView, LinearLayout parent) {
        // Casts to LinearLayout.LayoutParams, which holds once the card has been added to a
        // LinearLayout; it then sets the bottom margin from device_card_margin_13.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)convertView.getLayoutParams();
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.device_card_margin_13);
        convertView.setLayoutParams(params);
        parent.invalidate();
    }
}
