package os.util.kernel;

/**
 * The type of a command given to the kernel. A command carries whatever
 * its module needs; the kernel only looks at its class, to find the module
 * mapped to it when no module class is given.
 */
public interface KernelCommand {
}
