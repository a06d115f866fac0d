package com.talnoro.licence;

/**
 * The caller's identifiers of the running execution, from which stub licence keys are made.
 */
public interface ExecutionIdentifiers {
	boolean isServerContainerExecution();

	String getStubsRuntimeId();

	String getServerHost();

	String getEngineId();
}
