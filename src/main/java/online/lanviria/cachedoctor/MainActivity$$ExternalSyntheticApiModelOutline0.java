/*
 * An empty final class in the app package that declares no fields, constructors or methods.
 */
package online.lanviria.cachedoctor;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {

}
