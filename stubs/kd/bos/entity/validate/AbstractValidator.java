/*
 * Stand-in for the host platform's class: the base of a validator. The host hands it the rows of
 * an operation, calls validate() and refuses the operation when any error was added.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractValidator {

    private DynamicObject[] dataEntities = new DynamicObject[0];
    private final List<String> errors = new ArrayList<>();

    public abstract void validate();

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /**
     * Records an error for one row; the message is given as "key: message".
     */
    public void addErrorMessage(DynamicObject dataEntity, String message) {
        errors.add(dataEntity.getPkValue() + ": " + message);
    }

    public List<String> getErrors() {
        return errors;
    }
}
