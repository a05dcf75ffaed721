/*
 * Single-method contract that processes data D into a result M, possibly throwing.
 */
package we.cmmn.core;

public interface HasDataHandler<D,M> {
	M handle(D data)throws Exception;
}
