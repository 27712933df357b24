/*
 * Stand-in for the support library's android.support.v4.app.Fragment. Each one rides on a
 * platform fragment (its Host), which the platform's fragment manager adds to its container,
 * lays out and drives through its lifecycle; the host hands each callback on to this fragment.
 */
package android.support.v4.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    /** Where the platform keeps the class to rebuild when it restores a host by itself. */
    static final String CLASS_KEY = "android.support.v4.app.Fragment:class";

    Host host;

    /**
     * getArguments never returns null in this stub, because the constructor and setArguments(null)
     * both store a Bundle holding the class name. The support library returns null until arguments
     * are set, and keeps a null that is passed in.
     */
    public Fragment() {
        host = new Host(this);
        host.setArguments(withClass(new Bundle()));
    }

    /** The support fragment a platform fragment stands for, or null. */
    static Fragment of(android.app.Fragment fragment) {
        return fragment instanceof Host ? ((Host) fragment).owner() : null;
    }

    public FragmentActivity getActivity() {
        return (FragmentActivity) host.getActivity();
    }

    public Context getContext() {
        return host.getContext();
    }

    public Resources getResources() {
        return host.getResources();
    }

    public final String getString(int resId) {
        return host.getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return host.getString(resId, formatArgs);
    }

    public final CharSequence getText(int resId) {
        return host.getText(resId);
    }

    private Bundle withClass(Bundle args) {
        args.putString(CLASS_KEY, getClass().getName());
        return args;
    }

    public void setArguments(Bundle args) {
        host.setArguments(withClass(args == null ? new Bundle() : args));
    }

    public final Bundle getArguments() {
        return host.getArguments();
    }

    public View getView() {
        return host.getView();
    }

    public final int getId() {
        return host.getId();
    }

    public final String getTag() {
        return host.getTag();
    }

    public final boolean isAdded() {
        return host.isAdded();
    }

    public final boolean isRemoving() {
        return host.isRemoving();
    }

    public void setTargetFragment(Fragment fragment, int requestCode) {
        host.setTargetFragment(fragment == null ? null : fragment.host, requestCode);
    }

    public final Fragment getTargetFragment() {
        return of(host.getTargetFragment());
    }

    /**
     * Each call wraps the platform manager in a new FragmentManager, where the support library
     * returns one object. FragmentManager.equals makes the wrappers compare equal, but == does
     * not.
     */
    public final FragmentManager getFragmentManager() {
        return FragmentManager.of(host.getFragmentManager());
    }

    public final FragmentManager getChildFragmentManager() {
        return FragmentManager.of(host.getChildFragmentManager());
    }

    public final Fragment getParentFragment() {
        return of(host.getParentFragment());
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        host.setHasOptionsMenu(hasMenu);
    }

    public void setRetainInstance(boolean retain) {
        host.setRetainInstance(retain);
    }

    public void startActivity(Intent intent) {
        host.startActivity(intent);
    }

    /**
     * Request codes above 0xffff pass straight to the platform here. The support library's
     * FragmentActivity refuses them with an IllegalArgumentException.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        host.startActivityForResult(intent, requestCode);
    }

    public void onAttach(Context context) {
        Activity activity = host.getActivity();
        if (activity != null) onAttach(activity);
    }

    @Deprecated
    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    /** Runs before onViewCreated, whether or not a subclass calls super there. */
    void viewCreated(View view) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onLowMemory() {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The platform fragment under a support fragment. It is a platform DialogFragment so that a
     * support DialogFragment can show its dialog through it; for any other fragment it never
     * shows one.
     */
    public static class Host extends android.app.DialogFragment {

        private Fragment owner;

        /** For the platform, which rebuilds hosts by class name when it restores its state. */
        public Host() {
        }

        Host(Fragment owner) {
            this.owner = owner;
        }

        Fragment owner() {
            if (owner == null) {
                try {
                    owner = (Fragment) Class.forName(getArguments().getString(CLASS_KEY)).newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                owner.host = this;
            }
            return owner;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            owner().onAttach(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (!(owner instanceof DialogFragment)) setShowsDialog(false);
            owner.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return owner.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            owner.viewCreated(view);
            owner.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // The support library's DialogFragment takes the dialog's cancel and dismiss over from
            // any listener its builder set, where the platform's would refuse.
            if (getShowsDialog() && getDialog() != null) {
                getDialog().setOnCancelListener(null);
                getDialog().setOnDismissListener(null);
            }
            super.onActivityCreated(savedInstanceState);
            owner.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            owner.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            owner.onResume();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            owner.onSaveInstanceState(outState);
        }

        @Override
        public void onPause() {
            owner.onPause();
            super.onPause();
        }

        @Override
        public void onStop() {
            owner.onStop();
            super.onStop();
        }

        @Override
        public void onDestroyView() {
            owner.onDestroyView();
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {
            owner.onDestroy();
            super.onDestroy();
        }

        @Override
        public void onDetach() {
            owner.onDetach();
            super.onDetach();
        }

        @Override
        public void onLowMemory() {
            super.onLowMemory();
            owner.onLowMemory();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            owner.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            return owner.onOptionsItemSelected(item);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            owner.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return ((DialogFragment) owner).onCreateDialog(savedInstanceState);
        }

        /** The platform's own dialog, for a support DialogFragment that doesn't make one. */
        Dialog createDialog(Bundle savedInstanceState) {
            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            ((DialogFragment) owner).onCancel(dialog);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            ((DialogFragment) owner).onDismiss(dialog);
        }
    }
}
