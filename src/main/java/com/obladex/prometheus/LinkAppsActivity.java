package com.obladex.prometheus;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.LinearLayout;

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
    private SparseArray<CardAppView> cards;

    /**
     * Keys into cards: app type 1 cards are stored under 0 and app type 2 cards under 1.
     */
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
        // The progress dialog is shown before the intent is handed to the Spotify helper.
        DialogUtils.alertProgress(this, R.string.loading_message);
        SpotifyIntegrationHelper.getInstance().onNewIntent(intent);
    }

    private void setActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);

        // 20 and 21 set the title and command. Any other value, including the -1 default, leaves
        // commandType null. buildAppList calls equals on it, so this must run before setUpViews.
        short commandType = getIntent().getShortExtra("COMMAND_TYPE", (short)-1);
        if (commandType == 20) {
            getActionBar().setTitle(getResources().getString(R.string.double_press));
            this.commandType = "doublePress";
        } else if (commandType == 21) {
            getActionBar().setTitle(getResources().getString(R.string.triple_press));
            this.commandType = "triplePress";
        }
    }

    private void setUpViews() {
        appContainer = (LinearLayout) findViewById(R.id.button_command_app_container);
        buildAppList();
    }

    /**
     * The card whose helper already owns this command comes first. The other app's card is added
     * only while its command type is neither "doublePress" nor "triplePress".
     */
    private void buildAppList() {


        CardAppView cardApp = new CardAppView(this);
        String commandTypeDouble = YoIntegrationHelper.getInstance().getCommandType();
        String commandTypeTriple = SpotifyIntegrationHelper.getInstance().getCommandType();

        if (commandType.equals(commandTypeDouble)) {
            cardApp.setAppType(1);
            cardApp.setCommandType(commandType);
            appContainer.addView(cardApp);
            cards.append(0, cardApp);
            addDivider(cardApp, appContainer);

            if (!hasLinked(commandTypeTriple)) {
                CardAppView secondCard = new CardAppView(this);
                secondCard.setAppType(2);
                appContainer.addView(secondCard);
                cards.append(1, secondCard);
                addDivider(cardApp, appContainer);
                secondCard.setCommandType(commandType);
            }
        } else if (commandType.equals(commandTypeTriple)) {
            cardApp.setAppType(2);
            cardApp.setCommandType(commandType);
            appContainer.addView(cardApp);
            cards.append(1, cardApp);
            addDivider(cardApp, appContainer);

            if(!hasLinked(commandTypeDouble)){
                CardAppView secondCard = new CardAppView(this);
                secondCard.setAppType(1);
                secondCard.setCommandType(commandType);
                appContainer.addView(secondCard);
                cards.append(0, secondCard);
                addDivider(cardApp, appContainer);
            }
        } else {
            // Neither helper owns this command, so one card is added for each app whose command is
            // free. The last card gets no bottom margin.
            if(!hasLinked(commandTypeDouble)){
                cardApp = new CardAppView(this);
                cardApp.setAppType(1);
                appContainer.addView(cardApp);
                cards.append(0, cardApp);
                addDivider(cardApp, appContainer);
                cardApp.setCommandType(commandType);
            }

            if(!hasLinked(commandTypeTriple)){
                cardApp = new CardAppView(this);
                cardApp.setAppType(2);
                cards.append(1, cardApp);
                appContainer.addView(cardApp);
                cardApp.setCommandType(commandType);
            }
        }
    }

    /**
     * true only for an exact match on one of the two command names.
     */
    private boolean hasLinked(String appCommandType) {
        if (appCommandType.equals("doublePress") || appCommandType.equals("triplePress")) {
            return true;
        }
        return false;
    }

    @Override
    public void onDataChange(int dataType, Object data) {
        // Types 0 to 2 go to the app type 1 card and 10 to 12 to the app type 2 card. Data is an
        // ArrayList for type 1 and a List for type 11. Contact and token changes also refresh the
        // other card when it is present.
        switch (dataType) {
            case 0:
                if (cards.get(CARD_INDEX_YO) != null) {
                    cards.get(CARD_INDEX_YO).onYoTokenChange();
                }
                break;
            case 2:
                if (cards.get(CARD_INDEX_YO) != null) {
                    cards.get(CARD_INDEX_YO).onYoError();
                }
                break;

            case 1:
                ArrayList dataObj = (ArrayList) data;
                if (cards.get(CARD_INDEX_YO) != null) {
                    cards.get(CARD_INDEX_YO).onYoContactsChange(dataObj);
                }
                if (cards.get(CARD_INDEX_SPOTIFY) != null) {
                    cards.get(CARD_INDEX_SPOTIFY).refreshStatus(false);
                }
                break;

            case 10:
                if (cards.get(CARD_INDEX_SPOTIFY) != null) {
                    cards.get(CARD_INDEX_SPOTIFY).onSpotifyTokenChange();
                }
                if (cards.get(CARD_INDEX_YO) != null) {
                    cards.get(CARD_INDEX_YO).refreshStatus(false);
                }
                break;

            case 12:
                if (cards.get(CARD_INDEX_SPOTIFY) != null) {
                    cards.get(CARD_INDEX_SPOTIFY).onSpotifyError();
                }
                break;

            case 11:
                List playlists = (List) data;
                if (cards.get(CARD_INDEX_SPOTIFY) != null) {
                    cards.get(CARD_INDEX_SPOTIFY).onSpotifyPlayListChange(playlists);
                }
                break;

            default:
            break;
        }
    }

    /**
     * The view must already be added to a LinearLayout so that its params can be cast. This is why
     * addView always comes before this call.
     */
    private void addDivider(CardAppView convertView, LinearLayout parent) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)convertView.getLayoutParams();
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.device_card_margin_13);
        convertView.setLayoutParams(params);
        parent.invalidate();
    }
}
