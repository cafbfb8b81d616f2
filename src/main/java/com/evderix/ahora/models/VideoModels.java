/*
 * Gson model of one video record. Each field is bound to a JSON key through SerializedName, so
 * Java names may differ from the keys: keyVideo reads key_video and urlVod reads url_vod. Every
 * field carries Expose, which matters when the Gson instance is built to handle only exposed
 * fields. Values are stored as they arrive, with no checks or conversion, and both durations are
 * kept as strings.
 */
package com.evderix.ahora.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VideoModels {


    @SerializedName("titulo")
    @Expose
    private String titulo;
    @SerializedName("key_video")
    @Expose
    private String keyVideo;
    /**
     * Gson maps the nested JSON object into an Imagenes instance.
     */
    @SerializedName("imagenes")
    @Expose
    private Imagenes imagenes;
    /**
     * estado is a primitive int, so when the key is missing Gson leaves it at 0, which looks the
     * same as an explicit 0.
     */
    @SerializedName("estado")
    @Expose
    private int estado;
    @SerializedName("tipo_archivo")
    @Expose
    private String tipoArchivo;
    @SerializedName("duracion")
    @Expose
    private String duracion;
    /**
     * publicado is a boxed Integer, unlike estado, so a missing key leaves it null. Unboxing that
     * null into an int throws NullPointerException.
     */
    @SerializedName("publicado")
    @Expose
    private Integer publicado;
    @SerializedName("carpeta")
    @Expose
    private String carpeta;
    @SerializedName("url_vod")
    @Expose
    private String urlVod;
    @SerializedName("embed")
    @Expose
    private String embed;
    @SerializedName("url_directa")
    @Expose
    private String urlDirecta;
    @Expose
    @SerializedName("id")
    private String id;
    /**
     * A second duration under the key duracion_s, separate from duracion. Both are plain strings,
     * and nothing here keeps them consistent.
     */
    @Expose
    @SerializedName("duracion_s")
    private String duracion_s;


    /**
     *
     * @return
     * The keyVideo
     */
    public String getKeyVideo() {
        return keyVideo;
    }

    /**
     *
     * @param keyVideo
     * The key_video
     */
    public void setKeyVideo(String keyVideo) {
        this.keyVideo = keyVideo;
    }

    /**
     *
     * @return
     * The titulo
     */
    public String getTitulo() {
        return titulo;
    }

    /**
     *
     * @param titulo
     * The titulo
     */
    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    /**
     *
     * @return
     * The imagenes
     */
    public Imagenes getImagenes() {
        return imagenes;
    }

    /**
     *
     * @param imagenes
     * The imagenes
     */
    public void setImagenes(Imagenes imagenes) {
        this.imagenes = imagenes;
    }

    /**
     *
     * @return
     * The estado
     */
    public int getEstado() {
        // Returns 0 both for an explicit 0 and for a record with no estado key.
        return estado;
    }

    /**
     *
     * @param estado
     * The estado
     */
    public void setEstado(int estado) {
        this.estado = estado;
    }

    /**
     *
     * @return
     * The tipoArchivo
     */
    public String getTipoArchivo() {
        return tipoArchivo;
    }

    /**
     *
     * @param tipoArchivo
     * The tipo_archivo
     */
    public void setTipoArchivo(String tipoArchivo) {
        this.tipoArchivo = tipoArchivo;
    }

    /**
     *
     * @return
     * The duracion
     */
    public String getDuracion() {
        return duracion;
    }

    /**
     *
     * @param duracion
     * The duracion
     */
    public void setDuracion(String duracion) {
        this.duracion = duracion;
    }

    /**
     *
     * @return
     * The publicado
     */
    public Integer getPublicado() {
        // May return null, so callers that assign the result to an int must check for null first.
        return publicado;
    }

    /**
     *
     * @param publicado
     * The publicado
     */
    public void setPublicado(Integer publicado) {
        this.publicado = publicado;
    }

    /**
     *
     * @return
     * The carpeta
     */
    public String getCarpeta() {
        return carpeta;
    }

    /**
     *
     * @param carpeta
     * The carpeta
     */
    public void setCarpeta(String carpeta) {
        this.carpeta = carpeta;
    }

    /**
     *
     * @return
     * The urlVod
     */
    public String getUrlVod() {
        return urlVod;
    }

    /**
     *
     * @param urlVod
     * The url_vod
     */
    public void setUrlVod(String urlVod) {
        this.urlVod = urlVod;
    }

    /**
     *
     * @return
     * The embed
     */
    public String getEmbed() {
        return embed;
    }

    /**
     *
     * @param embed
     * The embed
     */
    public void setEmbed(String embed) {
        this.embed = embed;
    }

    /**
     *
     * @return
     * The urlDirecta
     */
    public String getUrlDirecta() {
        return urlDirecta;
    }

    /**
     *
     * @param urlDirecta
     * The url_directa
     */
    public void setUrlDirecta(String urlDirecta) {
        this.urlDirecta = urlDirecta;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    /**
     * Unlike the other accessors, this name keeps the underscore of its field and JSON key.
     */
    public String getDuracion_s() {
        return duracion_s;
    }

    public void setDuracion_s(String duracion_s) {
        this.duracion_s = duracion_s;
    }
}
