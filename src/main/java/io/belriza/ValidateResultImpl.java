/*
 * Immutable result of validating preliminary retargeting parameters. It holds the attribution
 * response, the parameters that passed validation, a callback id, a validation error and a
 * validity flag, all five set once by the constructor and exposed through getters and the
 * interface methods.
 */
package io.belriza;

import unnamed.ValidationError;

public class ValidateResultImpl implements PreliminaryRetargetingParameters.ValidateResult {
    public final AttributionResponse attributionResponse;
    public final RetargetingParameters validParameters;
    public final Integer callbackId;
    public final ValidationError validationError;
    public final boolean valid;

    public ValidateResultImpl(AttributionResponse attributionResponse, RetargetingParameters parameters, Integer id, ValidationError error, boolean valid) {
        this.attributionResponse = attributionResponse;
        this.validParameters = parameters;
        this.callbackId = id;
        this.validationError = error;
        this.valid = valid;
    }

    public ValidationError getValidationError() { return this.validationError; }

    public boolean isValidResult() { return valid; }

    @Override
    public AttributionResponse attributionResponse() {
        return attributionResponse;
    }

    public AttributionResponse getAttributionResponse() { return this.attributionResponse; }

    public RetargetingParameters getValidParameters() { return this.validParameters; }

    public Integer getCallbackId() {
        return callbackId;
    }

    @Override
    public boolean isValid() {
        // Validity here is derived from validParameters being non-null; isValidResult reports the
        // constructor's flag instead.
        return this.validParameters != null;
    }

    @Override
    public RetargetingParameters validParameters() {
        return this.validParameters;
    }
}
