import java.lang.reflect.Method;

/**
 * A method to invoke statically and the arguments to pass it.
 */
public class PrivilegedCall
{
  private Method method;
  private Object[] arguments;

  public PrivilegedCall(Method method, Object[] arguments)
  {
    this.method = method;
    this.arguments = arguments;
  }

  public Method getMethod()
  {
    return method;
  }

  public Object[] getArguments()
  {
    return arguments;
  }
}
