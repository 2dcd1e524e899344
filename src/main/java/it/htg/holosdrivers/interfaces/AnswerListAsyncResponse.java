/*
 * Callback that receives a BordereauService together with the ConfirmManager list and the
 * bordereau state strings once processing finishes.
 */
package it.htg.holosdrivers.interfaces;

import it.htg.holosdrivers.manager.ConfirmManager;
import it.htg.holosdrivers.service.BordereauService;

import java.util.ArrayList;

public interface AnswerListAsyncResponse {
    public void processFinished(BordereauService main, ArrayList<ConfirmManager> list, ArrayList<String> bordereauStates);
}
