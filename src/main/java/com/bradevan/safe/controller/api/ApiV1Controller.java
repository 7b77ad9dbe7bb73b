package com.bradevan.safe.controller.api;

/**
 * Base class of the version 1 REST API controllers.
 */
public abstract class ApiV1Controller {
}
