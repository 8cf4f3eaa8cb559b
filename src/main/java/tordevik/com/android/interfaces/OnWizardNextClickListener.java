/*
 * Callback that takes the wizard's dog data and the current step name, so the wizard can move to
 * the next step.
 */
package tordevik.com.android.interfaces;

import tordevik.com.android.models.WizardDog;

public interface OnWizardNextClickListener {
    void moveToNextWizardStep(WizardDog wizardDog, String currentStep);
}
