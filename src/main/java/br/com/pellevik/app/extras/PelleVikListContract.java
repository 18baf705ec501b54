package br.com.pellevik.app.extras;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Contrato de interação entre uma lista de entidades e o mapa. A interface tem como objetivo
 * economizar memória durante a execução da aplicação pois evita redundância de dados armazenados
 * entre a lista e o mapa da aplicação.
 */

public interface PelleVikListContract {

  /**
   * Utilizado pelo mapa para informar que o mapa foi carregado.
   *
   * @param latLngBounds A região atual no mapa
   */
  void onMapLoaded(LatLngBounds latLngBounds);

  /**
   * Recupera a região atual no mapa.
   *
   * @return Região atual no mapa
   */
  LatLngBounds getMapBounds();

  /**
   * Utilizado pelo mapa para informar que a região atual no mapa foi movida pelo usuário.
   */
  void onMapMoved();

  /**
   * Informa uma mudança de tamanho do mapa. Qualquer alteração de tamanho da tela do mapa deve ser
   * notificado pelo contrato através do callback abaixo.
   *
   * @param listOpened True: Tela normal, com a lista aberta<br>
   *        False: Tela maximizada (full screen)
   */
  void onMapSizeChanged(boolean listOpened);
}
