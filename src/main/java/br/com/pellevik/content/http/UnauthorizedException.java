package br.com.pellevik.content.http;

/**
 * Classe de exceção para identificar problemas de autenticação. 
 */
public class UnauthorizedException
    extends WebServiceException {

    /**
     * Extends WebServiceException, so a catch of the base type also takes authentication failures.
     * Catch this type first to handle it apart. Keep the serialVersionUID fixed for serialized
     * compatibility.
     */
    private static final long serialVersionUID = -1070580559623413305L;

    /**
     * Construtor padrão da classe.
     */
    public UnauthorizedException() {
        super();
    }

    /**
     * Construtor da classe com o parâmetro:
     * @param message Mensagem de descrição do erro
     */
    public UnauthorizedException(String message) {
        super(message);
    }

    /**
     * Construtor da classe com o parâmetro:
     * @param cause Causa do erro, ou exceção original
     */
    public UnauthorizedException(Throwable cause) {
        super(cause);
    }

    /**
     * Construtor da classe com os parâmetros:
     * @param message Mensagem de descrição do erro
     * @param cause Causa do erro, ou exceção original
     */
    public UnauthorizedException(String message, Throwable cause) {
        super(message, cause);
    }
}
