/*
 * Declares two shared constants: a private-constructed UnitSingleton instance and an empty
 * anonymous UnitValue.
 */
package http;

public interface UnitValue {

    UnitSingleton UNIT = UnitSingleton.INSTANCE;

    final class UnitSingleton {
        static final UnitSingleton INSTANCE = new UnitSingleton();

        private UnitSingleton() {}
    }

    UnitValue EMPTY = new UnitValue() {};
}
