// Stand-in for the one function of Gradle's Kotlin DSL (gradle-kotlin-dsl) that the plugin calls;
// that library is served by no registry here. It hands on to Gradle's own ExtensionContainer.create.
package org.gradle.kotlin.dsl

import org.gradle.api.plugins.ExtensionContainer

inline fun <reified T : Any> ExtensionContainer.create(name: String, vararg constructionArguments: Any): T =
    create(name, T::class.java, *constructionArguments)
