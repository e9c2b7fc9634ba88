create table news_reader
(
id int identity not null,
news_id int null,
user_id int null,
rq datetime null,
ipaddr varchar(50) null,
primary key (id)
)
