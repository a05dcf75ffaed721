/*
 * Two-way cipher contract mapping data D to result M, with per-call options.
 */
package we.cmmn.core;

public interface HasCipher<D, M> {

	M encrypt(D data, Object opts) throws Exception;

	M decrypt(D data, Object opts) throws Exception;
}
