create table news_topic
(
id numeric(18,0) not null,
name varchar(255) null,
unit int null,
ispublic int null,
displayorder int null,
primary key (id)
)
