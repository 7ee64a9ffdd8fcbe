
package com.calnolio.base.superjava;

public interface DeeplyImmutable {
}
