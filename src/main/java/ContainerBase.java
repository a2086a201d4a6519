/**
* @file ContainerBase.java
* @brief The base of all entry containers.
**/
abstract public class ContainerBase {
}
