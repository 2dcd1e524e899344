/*
 * Binds the smsText field of an SmsAdapter row holder to the R.id.smsText view with ButterKnife.
 * unbind clears that field and can run once; a second call throws IllegalStateException because
 * target is already null.
 */
package it.htg.holosdrivers.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.htg.holosdrivers.R;

public class SmsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SmsAdapter.ViewHolder target;

  public SmsAdapter$ViewHolder_ViewBinding(SmsAdapter.ViewHolder target, View source) {
    this.target = target;

    // The lookup fails with an exception if the row layout lacks R.id.smsText or it is not a
    // TextView.
    target.smsText = Utils.findRequiredViewAsType(source, R.id.smsText, "field 'smsText'", TextView.class);
  }

  @Override
  public void unbind() {
    SmsAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.smsText = null;
  }
}
