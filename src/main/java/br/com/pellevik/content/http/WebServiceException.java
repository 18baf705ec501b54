package br.com.pellevik.content.http;

/**
 * Classe herdada por todas as demais exceções com tratamento especial
 * em atividades que comunicam com Web Services.
 */
public class WebServiceException
    extends Exception {

    /**
     * A checked exception, so callers of web-service code must declare or handle it. Subclasses
     * such as UnauthorizedException mark failures needing special handling. Keep this value fixed
     * for serialized compatibility.
     */
    private static final long serialVersionUID = 297729244387527182L;

    /**
     * Construtor padrão da classe.
     */
    public WebServiceException() {
        super();
    }

    /**
     * Construtor da classe com o parâmetro:
     * @param message Mensagem de descrição do erro
     */
    public WebServiceException(String message) {
        super(message);
    }

    /**
     * Construtor da classe com o parâmetro:
     * @param cause Causa do erro, ou exceção original
     */
    public WebServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * Construtor da classe com os parâmetros:
     * @param message Mensagem de descrição do erro
     * @param cause Causa do erro, ou exceção original
     */
    public WebServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
