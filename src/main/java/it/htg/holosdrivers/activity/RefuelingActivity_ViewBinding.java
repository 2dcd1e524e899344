/*
 * Binds a RefuelingActivity to its layout. The constructor finds three edit fields and the end
 * button by id, stores them in the activity's fields, and gives both buttons debounced click
 * handlers that call onClickEnd and onClickCancel. The two clicked views are kept so that unbind
 * can detach their listeners. unbind clears every reference and may run only once.
 */
package it.htg.holosdrivers.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import it.htg.holosdrivers.R;

public class RefuelingActivity_ViewBinding implements Unbinder {
  private RefuelingActivity target;

  private View view7f090119;

  private View view7f09011b;

  public RefuelingActivity_ViewBinding(RefuelingActivity target) {
    // The window's decor view is the search root, so the activity's layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public RefuelingActivity_ViewBinding(final RefuelingActivity target, View source) {
    this.target = target;

    View view;
    target.kmParziali = Utils.findRequiredViewAsType(source, R.id.kmParziali, "field 'kmParziali'", EditText.class);
    target.fuelInseriti = Utils.findRequiredViewAsType(source, R.id.fuelInseriti, "field 'fuelInseriti'", EditText.class);
    target.fuelCost = Utils.findRequiredViewAsType(source, R.id.fuelCost, "field 'fuelCost'", EditText.class);
    view = Utils.findRequiredView(source, R.id.endButton, "field 'endButton' and method 'onClickEnd'");
    target.endButton = Utils.castView(view, R.id.endButton, "field 'endButton'", Button.class);
    view7f090119 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickEnd();
      }
    });
    // The cancel button only gets a click handler; no activity field holds it.
    view = Utils.findRequiredView(source, R.id.endCancelButton, "method 'onClickCancel'");
    view7f09011b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancel();
      }
    });
  }

  @Override
  public void unbind() {
    RefuelingActivity target = this.target;
    // Clearing target first makes a second unbind call throw instead of repeating the teardown.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.kmParziali = null;
    target.fuelInseriti = null;
    target.fuelCost = null;
    target.endButton = null;

    view7f090119.setOnClickListener(null);
    view7f090119 = null;
    view7f09011b.setOnClickListener(null);
    view7f09011b = null;
  }
}
