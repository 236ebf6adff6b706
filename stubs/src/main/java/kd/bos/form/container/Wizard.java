// Stand-in for the Kingdee Cosmic platform: a wizard's steps bar; a step the user clicks goes to its step listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;

public class Wizard extends Container {
    private final List<WizardStepsListener> stepsListeners = new ArrayList<>();
    private final List<StepsOption> stepsOptions = new ArrayList<>();
    private int currentStep;
    private String currentStatus = "process";

    /** the steps, as the metadata names them ("Wizard:title1,title2") */
    public void setSteps(String... titles) {
        for (String title : titles) {
            StepsOption option = new StepsOption();
            option.setTitle(new LocaleString(title));
            option.setStatus("wait");
            stepsOptions.add(option);
        }
    }

    public void addWizardStepsListener(WizardStepsListener listener) {
        if (!stepsListeners.contains(listener)) {
            stepsListeners.add(listener);
        }
    }

    public List<StepsOption> getStepsOptions() {
        return stepsOptions;
    }

    public void setWizardStepsOptions(List<StepsOption> options) {
        if (options != stepsOptions) {
            stepsOptions.clear();
            stepsOptions.addAll(options);
        }
    }

    /** {currentStep: index from 0, currentStatus} */
    public void setWizardCurrentStep(Map<String, Object> currentStep) {
        this.currentStep = ((Number) currentStep.get("currentStep")).intValue();
        this.currentStatus = String.valueOf(currentStep.get("currentStatus"));
    }

    /** The user clicks step n (from 0): the step listeners hear it. */
    public void clickStep(int step) {
        StepEvent e = new StepEvent(this, step);
        new ArrayList<>(stepsListeners).forEach(l -> l.update(e));
    }

    @Override
    public String shown() {
        return "step " + (currentStep + 1) + " (" + currentStatus + ") " + stepsOptions.stream()
                .map(o -> o.getTitle() + ":" + o.getStatus()).collect(Collectors.joining(" "));
    }
}
