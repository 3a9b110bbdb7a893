/*
 * Work that ZTask runs; ZTaskHandler reads its status and error flag.
 */
package com.quatatia.confluence.kb.task;

public interface ZExecutable
{
	void execute(ZExecutableParameters status) throws Exception;

	String getStatus();

	boolean isError();

	boolean isWarning();
}
