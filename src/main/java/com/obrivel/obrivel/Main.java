/*
 * The launch activity, which takes all of its behaviour from LoaderActivity.
 */
package com.obrivel.obrivel;

import com.cytelor.marmalade.LoaderActivity;

public class Main extends LoaderActivity
{
}
