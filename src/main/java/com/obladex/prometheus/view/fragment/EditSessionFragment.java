/*
 * Provides the shared screen for editing a session's start and end time, with a slot that
 * subclasses fill with their own controls, and forwards user actions to a presenter that
 * subclasses create. onCreate takes the session and the neighbouring items' times from the
 * fragment arguments, then builds the presenter. onCreateView builds the shared views; the
 * presenter is then initialized and started in onViewCreated and stopped in onDestroyView. In
 * between, the presenter calls back through the EditSessionView methods to show times, pickers,
 * progress, alerts and whether saving is allowed.
 */
package com.obladex.prometheus.view.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.Extra;
import com.obladex.prometheus.model.BaseSession;
import com.obladex.prometheus.presenter.EditSessionPresenter;
import com.obladex.prometheus.settings.SettingDialogFragment;
import com.obladex.prometheus.settings.TimeDialogFragment;
import com.obladex.prometheus.utils.DialogUtils;
import com.obladex.prometheus.utils.MaterialDialogUtils;
import com.obladex.prometheus.view.EditSessionView;
import com.obladex.prometheus.view.widget.SessionTimeView;

/**
 * Session is the model type being edited and MVPView is the view interface its presenter expects;
 * subclasses pass themselves as that view.
 */
public abstract class EditSessionFragment<Session extends BaseSession, MVPView extends EditSessionView> extends Fragment
        implements EditSessionView {

    protected Session mCurrentSession;
    protected EditSessionPresenter<Session, MVPView> mEditSessionPresenter;

    /**
     * Empty slot in the shared layout where subclasses inflate their own controls; null until
     * onCreateView runs.
     */
    protected ViewGroup mCustomContainer;
    private Button mDelete;
    protected SessionTimeView mSessionStartTimeView;
    protected SessionTimeView mSessionEndTimeView;

    /**
     * Boundary times in seconds of the neighbouring items, read from the arguments with 0 when
     * missing, and passed on to the presenter.
     */
    protected long mStartTimeOfNextItemInSeconds;
    protected long mEndTimeOfPreviousItemInSeconds;
    /**
     * Last value the presenter asked for, kept because setSaveEnabled may be called before the
     * options menu exists, while mSave is still null.
     */
    private boolean mSaveEnabled;
    private MenuItem mSave;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Arguments must carry a session; without one the fragment stops here with an exception
        // rather than building a presenter with no session.
        if (arguments.containsKey(Extra.EXTRA_SESSION)) {
            mCurrentSession = (Session) arguments.getSerializable(Extra.EXTRA_SESSION);
            mStartTimeOfNextItemInSeconds = arguments.getLong(Extra.EXTRA_SESSION_START_TIME, 0);
            mEndTimeOfPreviousItemInSeconds = arguments.getLong(Extra.EXTRA_SESSION_END_TIME, 0);
        } else {
            throw new IllegalArgumentException("Please pass a session in.");
        }

        // Created only after the session and times are read, because subclass presenters take them
        // as constructor arguments.
        mEditSessionPresenter = createEditSessionPresenter();
        // Needed for onCreateOptionsMenu to be called, which is where the save item is found.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_edit_session, container, false);

        TextView summary = (TextView) view.findViewById(R.id.edit_session_summary);
        summary.setText(getSummary());

        mSessionStartTimeView = (SessionTimeView) view.findViewById(R.id.edit_session_start);
        mSessionStartTimeView.setIcon(getStartIcon());
        mSessionStartTimeView.setTitle(getStartTitle());
        // Both time rows share one listener that tells them apart by reference.
        mSessionStartTimeView.setOnClickListener(mOnTimeClickListener);
        mSessionEndTimeView = (SessionTimeView) view.findViewById(R.id.edit_session_end);
        mSessionEndTimeView.setIcon(getEndIcon());
        mSessionEndTimeView.setTitle(getEndTitle());
        mSessionEndTimeView.setOnClickListener(mOnTimeClickListener);

        mCustomContainer = (ViewGroup) view.findViewById(R.id.custom_container);

        mDelete = (Button) view.findViewById(R.id.delete);
        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditSessionPresenter.requestDeleteSession();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter starts only here, once every view from onCreateView exists, since it may
        // call the display methods right away.
        mEditSessionPresenter.initialize();
        mEditSessionPresenter.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the presenter when the views go away, pairing with start in onViewCreated.
        mEditSessionPresenter.stop();
    }

    protected abstract EditSessionPresenter<Session, MVPView> createEditSessionPresenter();

    protected abstract Drawable getStartIcon();

    protected abstract Drawable getEndIcon();

    protected abstract String getStartTitle();

    protected abstract String getEndTitle();

    protected abstract String getSummary();

    /**
     * Clicks from any view other than the two time rows do nothing.
     */
    private View.OnClickListener mOnTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mSessionStartTimeView) {
                onStartTimeClick();
            } else if (v == mSessionEndTimeView) {
                onEndTimeClick();
            }
        }
    };

    /**
     * Protected so subclasses can change what a time row click does; by default each one only
     * forwards the request to the presenter.
     */
    protected void onStartTimeClick() {
        mEditSessionPresenter.requestChangeStartTime();
    }

    protected void onEndTimeClick() {
        mEditSessionPresenter.requestChangeEndTime();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_session, menu);
        mSave = menu.findItem(R.id.menu_save);
        // Applies the cached state, since the presenter may have set it before the menu was
        // created.
        mSave.setEnabled(mSaveEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save: {
                mEditSessionPresenter.requestSaveSession();
                // Returning true marks the save item as handled; any other item returns false so
                // it can be handled elsewhere.
                return true;
            }
        }
        return false;
    }

    @Override
    public void showTimePicker(long scaleTime, long minTime, long maxTime, final TimePickerCallback timePickerCallback) {
        TimeDialogFragment fragment = TimeDialogFragment.newChooseTimeInstance(new SettingDialogFragment.PickerChangedListener() {
            @Override
            public void pickerDidChanged(Bundle args) {
                // The dialog reports the choice in its result bundle under the key "time", which
                // is handed on to the presenter's callback.
                long selectedTime = args.getLong("time");
                timePickerCallback.onTimePick(selectedTime);
            }
        }, -1, scaleTime, mCurrentSession.getTimezoneOffset() );
        // The limits are narrowed from long to int by cast before being given to the dialog.
        fragment.setTimeRanges(new int[]{(int) minTime, (int) maxTime});
        fragment.show(getFragmentManager(), "time_picker");
    }

    @Override
    public void setSaveEnabled(boolean enabled) {
        mSaveEnabled = enabled;
        // Null until onCreateOptionsMenu runs; if so, the state is applied there from mSaveEnabled
        // instead.
        if (mSave != null) {
            mSave.setEnabled(enabled);
        }
    }

    @Override
    public void showProgress(int messageResId) {
        DialogUtils.alertProgress(getActivity(), messageResId, false);
    }

    @Override
    public void hideProgress() {
        DialogUtils.dismissProgress(getActivity());
    }

    @Override
    public void alertNetworkError() {
        DialogUtils.alertNetworkError(getActivity());
    }

    @Override
    public void alertNothingChanged() {
        // Both alerts share the same title and differ only in the message resource.
        MaterialDialogUtils.alertError(getActivity(), R.string.alert_oops, R.string.alert_nothing_changed);
    }

    @Override
    public void alertDurationInvalid() {
        MaterialDialogUtils.alertError(getActivity(), R.string.alert_oops, R.string.alert_duration_too_short);
    }

    @Override
    public void displayStartTime(String time) {
        // Times arrive already formatted as strings, so this view does no formatting of its own.
        mSessionStartTimeView.setTime(time);
    }

    @Override
    public void displayEndTime(String time) {
        mSessionEndTimeView.setTime(time);
    }
}
