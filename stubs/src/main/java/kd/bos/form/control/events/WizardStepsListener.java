// Stand-in for the Kingdee Cosmic platform: hears the user clicking a wizard's step.
package kd.bos.form.control.events;

public interface WizardStepsListener {
    void update(StepEvent stepEvent);
}
