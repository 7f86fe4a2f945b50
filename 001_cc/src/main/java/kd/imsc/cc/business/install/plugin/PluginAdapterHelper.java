/*
 * Rewrites a fully qualified plugin class name so it points to the class with the same simple name
 * in this helper's own package.
 */
package kd.imsc.cc.business.install.plugin;

import kd.bos.util.StringUtils;

/**
 * 插件适配帮助类
 */
public class PluginAdapterHelper {

    /**
     * 插件适配，将插件类名映射到当前包下
     *
     * @param pluginName            插件路径
     * @return 适配后的插件路径
     */
    public static String pluginAdapter(String pluginName) {
        if (StringUtils.isEmpty(pluginName)) {
            return pluginName;
        }

        String packageName = PluginAdapterHelper.class.getPackage().getName();
        if (pluginName.startsWith(packageName)) {
            return pluginName;
        }

        // For example a.b.Foo becomes kd.imsc.cc.business.install.plugin.Foo; a name with no dots
        // is just prefixed.
        String[] split = pluginName.split("\\.");
        return packageName.concat(".").concat(split[split.length - 1]);
    }
}
