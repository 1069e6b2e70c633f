//@bg_required=voice
package example;

public class VoiceHook
{
}
