create table oa_user_photo
(
id varchar(50) not null,
name varchar(255) null,
photo text null,
primary key (id)
)
