/*
 * Connects EndActivity's km, cost and end-button fields to views found under a root view, and
 * routes button clicks to onClickEnd and onClickCancel through debouncing listeners, which drop
 * rapid repeat clicks. unbind reverses all of this.
 */
package it.htg.holosdrivers.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import it.htg.holosdrivers.R;

public class EndActivity_ViewBinding implements Unbinder {
  private EndActivity target;

  private View endButtonView;

  private View endCancelButtonView;

  public EndActivity_ViewBinding(EndActivity target) {
    // With no explicit root, views are looked up in the window's decor view, so setContentView
    // must already have run.
    this(target, target.getWindow().getDecorView());
  }

  public EndActivity_ViewBinding(final EndActivity target, View source) {
    this.target = target;

    View view;
    // A missing id or wrong view type throws, and the description string names the field in the
    // error.
    target.endKm = Utils.findRequiredViewAsType(source, R.id.endKm, "field 'endKm'", EditText.class);
    target.endCost = Utils.findRequiredViewAsType(source, R.id.endCost, "field 'endCost'", EditText.class);
    view = Utils.findRequiredView(source, R.id.endButton, "field 'endButton' and method 'onClickEnd'");
    target.endButton = Utils.castView(view, R.id.endButton, "field 'endButton'", Button.class);
    endButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickEnd();
      }
    });
    view = Utils.findRequiredView(source, R.id.endCancelButton, "method 'onClickCancel'");
    endCancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancel();
      }
    });
  }

  @Override
  public void unbind() {
    EndActivity target = this.target;
    // The first unbind nulls target, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.endKm = null;
    target.endCost = null;
    target.endButton = null;

    // Listeners are cleared so the views stop referencing the activity.
    endButtonView.setOnClickListener(null);
    endButtonView = null;
    endCancelButtonView.setOnClickListener(null);
    endCancelButtonView = null;
  }
}
