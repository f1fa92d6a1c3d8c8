package com.valdador.pwfl.util;

import java.lang.reflect.Field;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.collection.spi.PersistentCollection;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;

/**
 * klasa usuwająca proxy - wywołuje się tak: <br/>
 *
 * <pre>
 * {@code
 *  <bean id="entityUtils" class="com.valdador.pwfl.util.EntityUtils">
 *       <property name="maxDeep" value="3"/>
 *  </bean>
 * }
 **/
public class EntityUtils {

  private static Logger log = Logger.getLogger(EntityUtils.class);

  /**
   * Largest number of nested unproxy calls made through collection elements.
   */
  private int maxDeep = 1;

  /**
   * Instance state shared by recursive calls, so one bean used from several threads at once
   * corrupts the depth count.
   */
  private int cDeep = 0;

  public int getMaxDeep() {
    return maxDeep;
  }

  public void setMaxDeep(int maxDeep) {
    this.maxDeep = maxDeep;
  }

  /**
   * funkcja usuwająca proxy z obiektu. <br>
   * Metoda pobiera obiekt i wyłapuje wszystkie pola, które są proxy: zainicjalizowane zastępuje
   * ich implementacją, a niezainicjalizowane ustawia na null.
   *
   * @param obj obiekt, z którego usuwane są proxy
   * @return ten sam obiekt
   */
  public Object unproxy(Object obj)
    throws IllegalAccessException {

    // Only fields declared by the object's own class are processed; inherited fields are left
    // unchanged.
    log.info("Klasa obiektu: " + obj.getClass());
    //iteracja po wszystkich polach obiektu
    for (Field field : obj.getClass().getDeclaredFields()) {

      Class<?> fieldClass = field.getType();
      String fieldName = field.getName();
      log.info("Klasa pola: " + fieldClass);
      log.info("Nazwa pola: " + fieldName);

      try {
        //obiekt ma ustawioną flagę accessible na true aby można było odczytać wartość z pola
        field.setAccessible(true);
        Object entity = field.get(obj);
        //jeżeli obiekt jest HibernateProxy to odwołaj się do jego implementacji
        if (entity instanceof HibernateProxy) {
          log.info("Pole " + fieldName + " to HibernateProxy");
          LazyInitializer lazyInitializer = ((HibernateProxy) entity).getHibernateLazyInitializer();
          if (lazyInitializer.isUninitialized()) {
            log.info("Pole " + fieldName + " nie jest zainicjalizowane, ustawiam null");
            entity = null;
          } else {
            log.info("Pole " + fieldName + " jest zainicjalizowane, pobieram implementacje");
            entity = lazyInitializer.getImplementation();
          }
          field.set(obj, entity);
        } else  //w innym wypadku jeżeli obiekt nie jest zinicjalizowany to ustaw null
        if (!Hibernate.isInitialized(entity)) {
          log.info("Pole " + fieldName + " nie jest zainicjalizowane, ustawiam null");
          entity = null;
          field.set(obj, entity);
        } else  //jeżeli jest zainicjalizowany i jest PersistentCollection to usuń proxy z jego elementów
        if (entity instanceof PersistentCollection) {
          log.info("Pole " + fieldName + " jest PresistentCollection");
          Collection collection = (Collection) entity;
          for (Object o : collection) {
            if (o == null) {
              continue;
            }
            //przekroczona głębokość - pole ustawiane na null
            if (cDeep >= maxDeep) {
              // The loop breaks right after this, so the iteration is not continued over a
              // collection that has just been detached.
              field.set(obj, null);
              break;
            }
            cDeep++;
            unproxy(o);
            cDeep--;
          }
        }
      } catch (IllegalAccessException e) {
        log.error(e, e);
        throw e;
      }
    }

    return obj;
  }
}
