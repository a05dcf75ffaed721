/*
 * Single-method contract that checks data D and reports the outcome as M.
 */
package we.cmmn.core;

public interface HasValidator<D,M> {
	M validate(D data)throws Exception;
}
